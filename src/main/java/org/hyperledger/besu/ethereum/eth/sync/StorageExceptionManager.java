package org.hyperledger.besu.ethereum.eth.sync;

import com.google.common.base.Throwables;

import java.util.EnumSet;
import java.util.Set;

import org.hyperledger.besu.plugin.services.exception.StorageException;
import org.rocksdb.RocksDBException;
import org.rocksdb.Status;

/** Tells transient storage failures, worth another try, from lasting ones. */
public final class StorageExceptionManager {

  /** Database states that pass: a lock held elsewhere, a conflict, a timeout. */
  private static final Set<Status.Code> RETRYABLE =
      EnumSet.of(Status.Code.Busy, Status.Code.TryAgain, Status.Code.TimedOut);

  private StorageExceptionManager() {}

  /**
   * Whether the failed operation may succeed when done again.
   *
   * @param e the storage failure
   * @return true when a database error in its cause chain has a transient status
   */
  public static boolean canRetryOnError(final StorageException e) {
    return Throwables.getCausalChain(e).stream()
        .filter(RocksDBException.class::isInstance)
        .map(cause -> ((RocksDBException) cause).getStatus())
        .anyMatch(status -> status != null && RETRYABLE.contains(status.getCode()));
  }
}
