package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import com.google.common.annotations.VisibleForTesting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.hyperledger.besu.consensus.merge.ForkchoiceEvent;
import org.hyperledger.besu.consensus.merge.NewPayloadListener;
import org.hyperledger.besu.consensus.merge.UnverifiedForkchoiceListener;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.ProcessableBlockHeader;
import org.hyperledger.besu.ethereum.eth.sync.PivotBlockSelector;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncProcessState;

/**
 * Tracks the chain head: the head hash follows the unverified forkchoice updates, the headers of
 * known blocks come from the new payloads.
 */
public final class ForkchoiceHeadTracker implements ChainHeadSource, UnverifiedForkchoiceListener, NewPayloadListener, PivotBlockSelector {

  @VisibleForTesting static final int CACHED_HEADERS = 512;

  private final Runnable cleanup;

  /** The headers of the last announced payloads, bounded by {@link #CACHED_HEADERS}. */
  private final Map<Hash, BlockHeader> headers =
      new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Hash, BlockHeader> eldest) {
          // Once more than 512 headers are held, the oldest inserted is evicted. Putting an
          // existing hash again does not move it in the order.
          return size() > CACHED_HEADERS;
        }
      };

  /**
   * The head is written by the forkchoice listener and read by other threads without a lock.
   */
  private volatile Hash head;

  public ForkchoiceHeadTracker(final Runnable cleanup) {
    this.cleanup = Objects.requireNonNull(cleanup);
  }

  @Override
  public void onNewUnverifiedForkchoice(final ForkchoiceEvent event) {
    // A null or zero head hash is ignored, and the previous head is kept.
    if (event.getHeadBlockHash() != null && !event.getHeadBlockHash().equals(Hash.ZERO)) {
      head = event.getHeadBlockHash();
    }
  }

  @Override
  public void onNewPayload(final BlockHeader header) {
    // LinkedHashMap is not thread-safe. Every access, including eviction on put, holds the map's
    // lock.
    synchronized (headers) {
      headers.put(header.getHash(), header);
    }
  }

  @Override
  public Optional<Hash> headHash() {
    return Optional.ofNullable(head);
  }

  @Override
  public Optional<BlockHeader> knownHeader(final Hash hash) {
    synchronized (headers) {
      return Optional.ofNullable(headers.get(hash));
    }
  }

  /** The SNAP2 sync selects its own pivot. */
  @Override
  public CompletableFuture<SnapSyncProcessState> selectNewPivotBlock() {
    return CompletableFuture.failedFuture(
        new UnsupportedOperationException("the SNAP2 sync selects its own pivot"));
  }

  /** Nothing is to be prepared. */
  @Override
  public CompletableFuture<Void> prepareRetry() {
    return CompletableFuture.completedFuture(null);
  }

  /** The height of the head block if its header is known, else 0. */
  @Override
  public long getBestChainHeight() {
    // The result is 0 both before any forkchoice arrives and when the head's payload was never
    // seen or has been evicted.
    return headHash().flatMap(this::knownHeader).map(ProcessableBlockHeader::getNumber).orElse(0L);
  }

  @Override
  public void close() {
    cleanup.run();
  }
}
