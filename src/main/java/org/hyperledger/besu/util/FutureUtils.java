package org.hyperledger.besu.util;

import java.util.concurrent.CompletableFuture;

/** Helpers for {@link CompletableFuture}. */
public final class FutureUtils {

  private FutureUtils() {}

  /**
   * Cancels {@code to} when {@code from} is cancelled.
   *
   * @param from the future whose cancellation is watched
   * @param to the future cancelled with it
   */
  public static void propagateCancellation(
      final CompletableFuture<?> from, final CompletableFuture<?> to) {
    from.whenComplete(
        (result, error) -> {
          if (from.isCancelled()) {
            to.cancel(false);
          }
        });
  }
}
