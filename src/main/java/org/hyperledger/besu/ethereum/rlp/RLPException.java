package org.hyperledger.besu.ethereum.rlp;

/** Thrown when RLP data is malformed or is not what the reader asked for. */
public class RLPException extends RuntimeException {

  /**
   * Creates the exception.
   *
   * @param message what is wrong
   */
  public RLPException(final String message) {
    super(message);
  }

  /**
   * Creates the exception with a cause.
   *
   * @param message what is wrong
   * @param cause the cause
   */
  public RLPException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
