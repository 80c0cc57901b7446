package org.hyperledger.besu.ethereum.eth.sync.snap2;

import com.google.common.base.Throwables;

import java.util.Optional;

/** A failure that ends the current SNAP2 attempt and calls for a fresh one. */
public class RestartException extends RuntimeException {

  public RestartException(final String message) {
    super(message);
  }

  public RestartException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * The outermost restart in the cause chain of {@code error}, seen through any wrapping such as
   * a CompletionException.
   *
   * @param error the failure to look into
   * @return the restart, or empty when the chain holds none
   */
  public static Optional<RestartException> in(final Throwable error) {
    return Throwables.getCausalChain(error).stream()
        .filter(RestartException.class::isInstance)
        .map(RestartException.class::cast)
        .findFirst();
  }
}
