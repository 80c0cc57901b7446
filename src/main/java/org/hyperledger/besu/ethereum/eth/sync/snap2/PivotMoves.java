package org.hyperledger.besu.ethereum.eth.sync.snap2;

import com.google.common.base.Throwables;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.SyncBlockAccessList;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.BalFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.ChainHeadSource;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.HeaderFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateDiff;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateDiffApplier;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateSync;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the pivot moving toward the chain head, applying each move to the state as a diff.
 *
 * <p>A failed move restarts the sync cycle, and cancelled requests only stop the move.
 */
final class PivotMoves {
  private static final Logger LOG = LoggerFactory.getLogger(PivotMoves.class);

  /**
   * Headers to move by in a single diff. Longer runs stop state requests first, then resume them.
   */
  private static final int MAX_BLOCKS_PER_MOVE = 128;

  /** Pause before trying the final catch-up again. */
  private static final Duration RETRY_DELAY = Duration.ofSeconds(5);

  private final StateSync stateSync;
  private final Consumer<List<BlockHeader>> storeHeaders;
  private final MutableBlockchain blockchain;
  private final ChainHeadSource heads;
  private final HeaderFetcher fetcher;
  private final BalFetcher balFetcher;
  private final Settings settings;
  private final Consumer<RestartException> restart;
  private final Function<Duration, Executor> delays;

  /** The chain distance and hysteresis used when deciding whether a move is worth applying. */
  record Settings(int pivotDistance, int moveThreshold) {}

  private final AtomicLong moves = new AtomicLong();

  private volatile boolean stopped;
  private CompletableFuture<Void> move = CompletableFuture.completedFuture(null);
  private boolean settled;

  PivotMoves(
      final StateSync stateSync,
      final Consumer<List<BlockHeader>> storeHeaders,
      final MutableBlockchain blockchain,
      final ChainHeadSource heads,
      final HeaderFetcher fetcher,
      final BalFetcher balFetcher,
      final Settings settings,
      final Consumer<RestartException> restart,
      final Function<Duration, Executor> delays) {
    this.stateSync = stateSync;
    this.storeHeaders = storeHeaders;
    this.blockchain = blockchain;
    this.heads = heads;
    this.fetcher = fetcher;
    this.balFetcher = balFetcher;
    this.settings = settings;
    this.restart = restart;
    this.delays = delays;
  }

  /** Starts a pivot move, if one is due and none is in progress */
  synchronized void maybeMove() {
    // At most one move runs at a time. Nothing starts after stop or settle, or before a pivot
    // exists.
    if (stopped || settled || !move.isDone() || stateSync.pivot() == null) {
      return;
    }
    final Optional<Hash> head = heads.headHash();
    if (head.isEmpty()) {
      return;
    }
    // The field is replaced only under the lock. whenComplete only logs, and the future still
    // fails with the error.
    move =
        fetcher
            .byHash(head.get(), SyncRequest.Priority.PIVOT)
            .thenCompose(header -> moveTowards(header, false))
            .whenComplete((unused, error) -> logFailure(error));
  }

  /** Waits for a move that is already in progress, without starting another one. */
  synchronized CompletableFuture<Void> settle() {
    // Blocks all later maybeMove calls. A failed move completes the returned future normally.
    settled = true;
    return move.exceptionally(error -> null);
  }

  /**
   * Moves the pivot to the current head once more, even if no move is due. Retries after a delay
   * when it fails for a reason that does not end the attempt.
   */
  CompletableFuture<Void> catchUp() {
    if (stopped) {
      return stoppedFuture();
    }
    final Optional<Hash> head = heads.headHash();
    if (head.isEmpty()) {
      return CompletableFuture.completedFuture(null);
    }
    return fetcher
        .byHash(head.get(), SyncRequest.Priority.PIVOT)
        .thenCompose(header -> moveTowards(header, true))
        .exceptionallyCompose(
            error -> {
              // Stops, restarts and cancellations fail through. Any other error retries with a
              // fresh head lookup after RETRY_DELAY, with no limit on the number of tries.
              if (stopped || endsTheAttempt(error)) {
                return CompletableFuture.failedFuture(error);
              }
              LOG.info(
                  "SNAP2 final pivot check failed, trying again: {}",
                  ExceptionUtils.rootCause(error).getMessage());
              // The delay comes from the executor, so no thread blocks while waiting.
              return CompletableFuture.runAsync(() -> {}, delays.apply(RETRY_DELAY))
                  .thenCompose(unused -> catchUp());
            });
  }

  synchronized void stop() {
    stopped = true;
  }

  /** How many pivot moves have been applied so far. */
  long moves() {
    return moves.get();
  }

  private CompletableFuture<Void> moveTowards(final BlockHeader head, final boolean force) {
    final BlockHeader pivot = stateSync.pivot().header();
    // With pivotDistance 64 and moveThreshold 32, a move is due once the head is at least 96
    // blocks past the pivot.
    final long distance = head.getNumber() - pivot.getNumber();
    final boolean due = distance >= settings.pivotDistance() + settings.moveThreshold();
    // A head at or below the pivot never moves it, even when forced. A stale pivot moves even when
    // no move is due.
    if (distance <= 0 || (!force && !due && !stateSync.isPivotStale())) {
      return CompletableFuture.completedFuture(null);
    }
    // The chain runs upward from pivot + 1, so its first header must be the pivot's child.
    return fetcher
        .chainDown(head, pivot.getNumber() + 1, SyncRequest.Priority.PIVOT)
        .thenCompose(
            chain -> {
              // The fetched chain has to connect to the current pivot
              if (!chain.getFirst().getParentHash().equals(pivot.getHash())) {
                return restart(
                    new RestartException(
                        "the chain reorganised below the pivot " + pivot.getNumber()));
              }
              // The new pivot stays pivotDistance behind the head. Pivot 1000 and head 1100 give
              // 36, a move to 1036. A forced check with head 1050 gives -14, so no move.
              final long passed = head.getNumber() - settings.pivotDistance() - pivot.getNumber();
              if (passed <= 0) {
                return CompletableFuture.completedFuture(null);
              }
              return applyMoves(chain.subList(0, (int) passed));
            });
  }

  private CompletableFuture<Void> applyMoves(final List<BlockHeader> headers) {
    // State requests stay paused for the whole run. The resume sits in whenComplete so it also
    // runs after a failure.
    final boolean steps = headers.size() > MAX_BLOCKS_PER_MOVE;
    if (steps) {
      stateSync.pause();
    }
    return applyStep(headers, 0)
        .whenComplete(
            (unused, error) -> {
              if (steps) {
                stateSync.resume();
              }
            });
  }

  private CompletableFuture<Void> applyStep(final List<BlockHeader> headers, final int from) {
    if (from >= headers.size()) {
      return CompletableFuture.completedFuture(null);
    }
    // With 300 headers the steps are [0,128), [128,256) and [256,300). Each step is fetched,
    // stored and applied before the next one starts.
    final List<BlockHeader> step =
        headers.subList(from, Math.min(headers.size(), from + MAX_BLOCKS_PER_MOVE));
    return balFetcher
        .fetch(step)
        .thenCompose(lists -> moveTo(step, lists))
        .thenCompose(unused -> applyStep(headers, from + MAX_BLOCKS_PER_MOVE));
  }

  /** Stores the step, then applies its folded access lists; a failed move restarts the sync */
  private CompletableFuture<Void> moveTo(
      final List<BlockHeader> step, final List<Bytes> lists) {
    // Failing with a cancellation makes endsTheAttempt treat this as the end of the attempt, not
    // as a retry.
    if (!store(step, lists)) {
      return stoppedFuture();
    }
    final BlockHeader target = step.getLast();
    // All access lists of the step are folded into one diff, applied at the step's last header.
    return stateSync
        .moveTo(target, fold(lists))
        .exceptionallyCompose(
            error ->
                stopped
                    ? CompletableFuture.failedFuture(error)
                    : restart(
                        new RestartException(
                            "the move to block " + target.getNumber() + " failed", error)))
        .thenAccept(outcome -> moved(target, outcome));
  }

  /**
   * Called only after a successful apply, so the counter counts completed moves only.
   */
  private void moved(final BlockHeader target, final StateDiffApplier.Outcome outcome) {
    moves.incrementAndGet();
    LOG.info(
        "SNAP2 pivot moved to {} | {} accounts updated, {} outside the downloaded ranges, {} removed, {} slots, {} storages to refresh",
        ProgressFormat.block(target.getNumber()),
        ProgressFormat.count(outcome.applied()),
        ProgressFormat.count(outcome.skipped()),
        ProgressFormat.count(outcome.deleted()),
        ProgressFormat.count(outcome.slots()),
        ProgressFormat.count(outcome.staleStorage()));
  }

  /**
   * Writes a step's access lists and headers together, unless the moves have stopped.
   *
   * @return false once stopped, and the step goes no further
   */
  private synchronized boolean store(final List<BlockHeader> step, final List<Bytes> lists) {
    // This shares the monitor with stop(). Once stop() returns, no further step writes headers or
    // access lists.
    if (stopped) {
      return false;
    }
    // The lists are matched by position: lists.get(i) must belong to headers.get(i), and there
    // must be at least as many lists as headers.
    storeBlockAccessLists(step, lists);
    storeHeaders.accept(step);
    return true;
  }

  private void storeBlockAccessLists(final List<BlockHeader> headers, final List<Bytes> lists) {
    final Map<Hash, SyncBlockAccessList> accessLists = new HashMap<>();
    for (int i = 0; i < headers.size(); i++) {
      // Keyed by block hash, so a repeated hash keeps only the last list.
      accessLists.put(headers.get(i).getHash(), new SyncBlockAccessList(lists.get(i)));
    }
    blockchain.unsafeStoreSyncBlockAccessLists(accessLists);
  }

  // -- Restarts --

  private <T> CompletableFuture<T> restart(final RestartException exception) {
    // Hand the cause to the restart handler and fail this chain with it
    restart.accept(exception);
    // The restart handler is notified before this chain fails.
    return CompletableFuture.failedFuture(exception);
  }

  private void logFailure(final Throwable error) {
    // Logs only retryable failures. The next maybeMove starts a new move.
    if (error != null && !stopped && !endsTheAttempt(error)) {
      LOG.warn(
          "SNAP2 pivot move failed, trying again: {}",
          ExceptionUtils.rootCause(error).getMessage());
    }
  }

  /** Restarts and cancellations end the attempt; other failures are worth a retry. */
  private static boolean endsTheAttempt(final Throwable error) {
    // Walks the whole causal chain, so a wrapped restart or cancellation still counts.
    return RestartException.in(error).isPresent()
        || Throwables.getCausalChain(error).stream()
            .anyMatch(CancellationException.class::isInstance);
  }

  private static <T> CompletableFuture<T> stoppedFuture() {
    return CompletableFuture.failedFuture(new CancellationException("pivot moves stopped"));
  }

  private static StateDiff fold(final List<Bytes> lists) {
    final StateDiff diff = new StateDiff();
    // Lists are added in step order, lowest block first.
    lists.forEach(list -> diff.add(BlockAccessList.fromBytes(list)));
    return diff;
  }
}
