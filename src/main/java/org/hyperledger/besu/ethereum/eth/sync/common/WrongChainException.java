package org.hyperledger.besu.ethereum.eth.sync.common;

/** The chain being downloaded does not lead to the trusted block: it is another chain. */
public class WrongChainException extends RuntimeException {

  public WrongChainException(final String message) {
    super(message);
  }
}
