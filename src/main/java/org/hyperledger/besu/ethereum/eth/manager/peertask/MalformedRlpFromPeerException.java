package org.hyperledger.besu.ethereum.eth.manager.peertask;

import org.hyperledger.besu.ethereum.rlp.RLPException;

/** A peer answer that cannot be decoded. */
public class MalformedRlpFromPeerException extends Exception {

  /**
   * Creates the exception.
   *
   * @param cause the decoding failure
   */
  public MalformedRlpFromPeerException(final RLPException cause) {
    super(cause.getMessage(), cause);
  }
}
