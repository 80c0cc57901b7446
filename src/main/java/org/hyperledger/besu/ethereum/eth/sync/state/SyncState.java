package org.hyperledger.besu.ethereum.eth.sync.state;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.hyperledger.besu.ethereum.chain.Blockchain;
import org.hyperledger.besu.ethereum.eth.sync.common.checkpoint.Checkpoint;
import org.hyperledger.besu.plugin.services.BesuEvents.InitialSyncCompletionListener;

/**
 * The node's sync status: the trusted checkpoint, whether a resync was asked for, whether the
 * initial sync is done and how far the best peer's chain reaches.
 */
public class SyncState {

  /** Blocks the chain head may lag the best peer's and still count as in sync. */
  private static final long SYNC_TOLERANCE = 5;

  private final Blockchain blockchain;
  private final Optional<Checkpoint> checkpoint;
  private final boolean resyncNeeded;
  private final List<InitialSyncCompletionListener> listeners = new CopyOnWriteArrayList<>();

  private final Supplier<Optional<Long>> bestPeerChainHead;
  private volatile boolean initialSyncDone;

  /**
   * Creates the status of a node that has not finished its initial sync.
   *
   * @param blockchain the node's chain
   * @param checkpoint the trusted checkpoint, if the network has one
   * @param resyncNeeded whether the world state has to be synced again
   * @param bestPeerChainHead the chain height the best peer announces, empty while none does
   */
  public SyncState(
      final Blockchain blockchain,
      final Optional<Checkpoint> checkpoint,
      final boolean resyncNeeded,
      final Supplier<Optional<Long>> bestPeerChainHead) {
    this.blockchain = blockchain;
    this.checkpoint = checkpoint;
    this.resyncNeeded = resyncNeeded;
    this.bestPeerChainHead = bestPeerChainHead;
  }

  public Optional<Checkpoint> getCheckpoint() {
    return checkpoint;
  }

  public boolean isResyncNeeded() {
    return resyncNeeded;
  }

  /**
   * The chain height the best peer announces.
   *
   * @return the height, empty while no peer announces one
   */
  public Optional<Long> getBestPeerChainHead() {
    return bestPeerChainHead.get();
  }

  /**
   * Whether the initial sync is done and the chain head is not more than a few blocks behind the
   * best peer's, when one is known.
   *
   * @return true when in sync
   */
  public boolean isInSync() {
    if (!initialSyncDone) {
      return false;
    }
    final long head = blockchain.getChainHeadBlockNumber();
    return getBestPeerChainHead().map(best -> best - head <= SYNC_TOLERANCE).orElse(true);
  }

  /**
   * Adds a listener told when the initial sync completes.
   *
   * @param listener the listener
   */
  public void subscribeCompletionReached(final InitialSyncCompletionListener listener) {
    listeners.add(listener);
  }

  /** Marks the initial sync done, telling the listeners if it was not done before. */
  public void markInitialSyncPhaseAsDone() {
    if (setInitialSyncDone(true)) {
      listeners.forEach(InitialSyncCompletionListener::onInitialSyncCompleted);
    }
  }

  /** Sets the flag and tells whether it changed; listeners are called outside the lock. */
  private synchronized boolean setInitialSyncDone(final boolean done) {
    final boolean changed = initialSyncDone != done;
    initialSyncDone = done;
    return changed;
  }
}
