package org.hyperledger.besu.ethereum.eth.manager.peertask;

/** A peer answer that decodes but does not fit the request. */
public class InvalidPeerTaskResponseException extends Exception {

  /**
   * Creates the exception.
   *
   * @param message what is wrong
   */
  public InvalidPeerTaskResponseException(final String message) {
    super(message);
  }
}
