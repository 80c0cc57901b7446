package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import java.util.concurrent.CancellationException;

import org.hyperledger.besu.ethereum.eth.sync.StorageExceptionManager;
import org.hyperledger.besu.plugin.services.exception.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Retries a storage write that failed with a retryable error, pausing longer each time. */
public final class WriteRetry {

  private static final Logger LOG = LoggerFactory.getLogger(WriteRetry.class);

  private static final int ATTEMPTS = 6;

  private WriteRetry() {}

  /** Runs the write retrying transient storage errors with a growing pause. */
  public static void run(final Runnable write, final Pause pause) {
    // Five guarded attempts pause 20, 40, 80, 160 and 320 ms, about 0.6 s in all.
    for (int attempt = 1; attempt < ATTEMPTS; attempt++) {
      try {
        write.run();
        return;
      } catch (final StorageException e) {
        // Errors that cannot be retried propagate on the first attempt.
        if (!StorageExceptionManager.canRetryOnError(e)) {
          throw e;
        }
        LOG.debug("Write not committed, retrying: {}", e.getMessage());
        try {
          pause.sleep(10L << attempt);
        } catch (final InterruptedException interrupted) {
          // The interrupt flag is restored, and the write is abandoned as a cancellation.
          Thread.currentThread().interrupt();
          throw new CancellationException("interrupted while retrying a write");
        }
      }
    }
    // The sixth and last attempt is not guarded, so its error reaches the caller.
    write.run();
  }

  /** Pauses between retries. */
  public interface Pause {

    void sleep(long millis) throws InterruptedException;
  }
}
