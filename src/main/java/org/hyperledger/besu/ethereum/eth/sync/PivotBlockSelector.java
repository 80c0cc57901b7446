package org.hyperledger.besu.ethereum.eth.sync;

import java.util.concurrent.CompletableFuture;

import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncProcessState;

/** Chooses the pivot block of a pivot-based sync. */
public interface PivotBlockSelector {

  /**
   * Selects a pivot block.
   *
   * @return the state holding the selected pivot
   */
  CompletableFuture<SnapSyncProcessState> selectNewPivotBlock();

  /**
   * Prepares a new selection after a failed one.
   *
   * @return completes when a selection may be tried again
   */
  CompletableFuture<Void> prepareRetry();

  /**
   * The height of the best chain known to the selector.
   *
   * @return the height, 0 when unknown
   */
  long getBestChainHeight();

  /** Releases what the selector holds. */
  void close();
}
