package org.hyperledger.besu.ethereum.eth.sync.snap2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.sync.TrailingPeerRequirements;
import org.hyperledger.besu.ethereum.eth.sync.snap2.SyncAttempt.Context;
import org.hyperledger.besu.ethereum.eth.sync.snap2.SyncAttempt.Figures;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncController;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncProcessState;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a SNAP2 sync run, one pivot attempt after another.
 *
 * <p>It keeps a marker file while the run is in progress, and starts over with a fresh attempt
 * when an attempt fails for a reason that calls for a restart, up to a limit.
 *
 * <p>A scheduled task checks for pivot moves and another logs the progress. The run ends by
 * handing the scheduler over, or with an error, in which case the scheduler is stopped.
 */
final class Snap2SyncController implements SnapSyncController {
  private static final Logger LOG = LoggerFactory.getLogger(Snap2SyncController.class);

  /** Restarts allowed before the run gives up. */
  private static final int MAX_RESTARTS = 3;

  /** Pause before trying again while a peer, the head or the pivot is missing. */
  private static final Duration RETRY_DELAY = Duration.ofSeconds(5);

  /** Longer pause while waiting for the fork that adds block access lists. */
  private static final Duration FORK_DELAY = Duration.ofSeconds(30);

  /** How often the progress is logged. */
  private static final Duration PROGRESS_PERIOD = Duration.ofSeconds(30);

  private final Context context;
  private final RequestSender scheduler;
  private final long floor;
  private final Duration pollInterval;
  private final Path marker;
  private final Consumer<RequestSender> handOver;
  private final ExecutorService executor;
  private final ScheduledExecutorService control;
  private final MetricsSystem metricsSystem;

  private final CompletableFuture<SnapSyncProcessState> result = new CompletableFuture<>();
  private final AtomicInteger restarts = new AtomicInteger();

  /** Moves of attempts that have ended, kept for the metrics. */
  private long earlierMoves;

  private volatile SyncAttempt current;
  /** Figures of the last attempt, kept after the run ends. */
  private volatile Optional<Figures> lastFigures = Optional.empty();

  private volatile boolean stopped;

  Snap2SyncController(
      final Context context,
      final RequestSender scheduler,
      final long floor,
      final Duration pollInterval,
      final Path marker,
      final Consumer<RequestSender> handOver,
      final ExecutorService executor,
      final ScheduledExecutorService control,
      final MetricsSystem metricsSystem) {
    this.context = context;
    this.scheduler = scheduler;
    this.floor = floor;
    this.pollInterval = pollInterval;
    this.marker = marker;
    this.handOver = handOver;
    this.executor = executor;
    this.control = control;
    this.metricsSystem = metricsSystem;
  }

  /** The marker file kept in {@code dataDirectory} while a sync is in progress. */
  static Path markerFile(final Path dataDirectory) {
    return dataDirectory.resolve("snap2-sync-in-progress");
  }

  @Override
  public CompletableFuture<SnapSyncProcessState> start() {
    LOG.info("SNAP2 sync started");
    final Instant started = Instant.now();
    // A failure in prepare skips run and reaches end as the error. The pause for peers, the pivot
    // search and the restarts all run inside this chain.
    CompletableFuture.runAsync(this::prepare, executor)
        .thenCompose(unused -> run())
        .whenComplete((pivot, error) -> end(pivot, error, started));
    // The returned future is separate from the chain, so stop can cancel it at once. The complete
    // call in end then does nothing, but end still shuts the executors down.
    return result;
  }

  @Override
  public void stop() {
    final SyncAttempt attempt;
    // The lock pairs with newAttempt. Either newAttempt sees the flag and throws, or this code
    // sees the new attempt and cancels it, so no attempt escapes a stop.
    synchronized (this) {
      if (stopped) {
        return;
      }
      stopped = true;
      attempt = current;
    }
    LOG.info("Stopping SNAP2 sync");
    if (attempt != null) {
      attempt.cancel();
    }
    result.cancel(false);
  }

  @Override
  public void awaitStop() throws InterruptedException {
    // Waits only for the attempt current at the time of the call, and returns at once when there
    // is none.
    final SyncAttempt attempt = current;
    if (attempt != null) {
      attempt.awaitStop();
    }
  }

  @Override
  public void deletePivotSyncState() {
    try {
      Files.deleteIfExists(marker);
    } catch (IOException e) {
      throw new UncheckedIOException("cannot delete " + marker, e);
    }
  }

  @Override
  public Optional<TrailingPeerRequirements> calculateTrailingPeerRequirements() {
    return Optional.empty();
  }

  /** The current attempt, if any. */
  Optional<SyncAttempt> current() {
    return Optional.ofNullable(current);
  }

  /** Figures to show any time, the last ones kept once the run has ended. */
  Optional<Figures> figures() {
    final SyncAttempt attempt = current;
    // The kept figures are set only in end, so this is empty between a failed attempt and the next
    // one.
    return attempt == null ? lastFigures : Optional.of(attempt.figures());
  }

  /** Restarts so far. */
  int restarts() {
    return restarts.get();
  }

  /** Pivot moves of all attempts, for the metrics. */
  synchronized long pivotMoves() {
    // Synchronized with endAttempt, so an attempt's moves are counted exactly once while it is
    // being added to earlierMoves.
    return earlierMoves + (current == null ? 0 : current.pivotMoves());
  }

  private void prepare() {
    try {
      Files.createDirectories(marker.getParent());
      // An existing marker is kept as it is; createFile alone would fail on it.
      if (!Files.exists(marker)) {
        Files.createFile(marker);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("cannot create " + marker, e);
    }
    Snap2Metrics.register(metricsSystem, this);
    // Fixed delay: the first check runs one interval after start, and a slow check pushes back the
    // next one instead of piling up.
    control.scheduleWithFixedDelay(
        this::maybeMove, pollInterval.toMillis(), pollInterval.toMillis(), TimeUnit.MILLISECONDS);
    control.scheduleWithFixedDelay(
        this::logProgress,
        PROGRESS_PERIOD.toMillis(),
        PROGRESS_PERIOD.toMillis(),
        TimeUnit.MILLISECONDS);
  }

  private CompletableFuture<BlockHeader> run() {
    if (!prepareForSync()) {
      return stoppedFuture();
    }
    return waitForPeers()
        .thenCompose(unused -> selectPivot())
        .thenComposeAsync(pivot -> newAttempt(pivot).start(), executor)
        .exceptionallyComposeAsync(this::startOver, executor);
  }

  /** Prepares the storage for a run, unless stopped in between. */
  private synchronized boolean prepareForSync() {
    if (stopped) {
      return false;
    }
    context.storage().prepareForSync();
    return true;
  }

  /** Creates the attempt for {@code pivot} while holding the lock, or fails when it is stopped. */
  private synchronized SyncAttempt newAttempt(final BlockHeader pivot) {
    if (stopped) {
      throw new CancellationException("SNAP2 sync stopped");
    }
    current = new SyncAttempt(context, pivot);
    return current;
  }

  /**
   * Ends the failed attempt and starts over on a fresh one, while the failure calls for a restart
   * and the limit is not reached. Anything else fails the run.
   */
  private CompletableFuture<BlockHeader> startOver(final Throwable error) {
    final SyncAttempt failed = current;
    if (failed != null) {
      // The failed attempt is cancelled and awaited before the restart, so its work is over before
      // the storage is prepared again.
      failed.cancel();
      try {
        failed.awaitEnd();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return CompletableFuture.failedFuture(e);
      }
      endAttempt(failed);
    }
    final Optional<RestartException> restart = RestartException.in(error);
    // Stops on a stop, on a failure that is not a restart, or at the limit. With MAX_RESTARTS 3
    // there are at most 4 attempts, and the run fails with the original error.
    if (stopped || restart.isEmpty() || restarts.get() >= MAX_RESTARTS) {
      return CompletableFuture.failedFuture(error);
    }
    LOG.warn(
        "SNAP2 restart {} of {}: {}",
        restarts.incrementAndGet(),
        MAX_RESTARTS,
        restart.get().getMessage());
    return run();
  }

  private synchronized void endAttempt(final SyncAttempt ended) {
    earlierMoves += ended.pivotMoves();
    current = null;
  }

  /** Waits until a snap peer connects, so the first pivot finds servers. */
  private CompletableFuture<Void> waitForPeers() {
    if (stopped) {
      return stoppedFuture();
    }
    // Only SNAP peers count here.
    if (scheduler.peerCount(SyncRequest.Protocol.SNAP) > 0) {
      return CompletableFuture.completedFuture(null);
    }
    LOG.info("SNAP2 waiting for a snap peer");
    return later(RETRY_DELAY).thenCompose(unused -> waitForPeers());
  }

  /**
   * The header of the pivot, {@code pivotDistance} blocks behind the consensus head, retrying
   * until one is found.
   */
  private CompletableFuture<BlockHeader> selectPivot() {
    if (stopped) {
      return stoppedFuture();
    }
    final Optional<Hash> head = context.heads().headHash();
    if (head.isEmpty()) {
      LOG.info("SNAP2 waiting for a chain head from the consensus client");
      return later(RETRY_DELAY).thenCompose(unused -> selectPivot());
    }
    return context
        .fetcher()
        .byHash(head.get(), SyncRequest.Priority.PIVOT)
        .thenCompose(this::pivotChain)
        .thenCompose(this::pivotOf)
        .exceptionallyCompose(
            error -> {
              if (stopped) {
                return CompletableFuture.failedFuture(error);
              }
              LOG.info(
                  "SNAP2 pivot selection failed, trying again: {}",
                  ExceptionUtils.rootCause(error).getMessage());
              return later(RETRY_DELAY).thenCompose(unused -> selectPivot());
            });
  }

  /** Headers from the pivot block, above the floor, up to {@code head}. */
  private CompletableFuture<List<BlockHeader>> pivotChain(final BlockHeader head) {
    // The pivot never lands at or below the floor. With floor 100, head 1000 and distance 128, the
    // pivot is 872. With head 150 it is max(101, 22) = 101.
    final long pivot = Math.max(floor + 1, head.getNumber() - context.moveSettings().pivotDistance());
    return context.fetcher().chainDown(head, pivot, SyncRequest.Priority.PIVOT);
  }

  private CompletableFuture<BlockHeader> pivotOf(final List<BlockHeader> chain) {
    if (chain.isEmpty()) {
      LOG.info(
          "SNAP2 waiting for the chain head to pass block {}", ProgressFormat.block(floor));
      return later(RETRY_DELAY).thenCompose(unused -> selectPivot());
    }
    final BlockHeader pivot = chain.getFirst();
    // The list starts at the pivot, so the block checked for a block access list is the one after
    // the pivot. When the list holds only the pivot, the pivot itself is checked.
    final BlockHeader next = chain.size() > 1 ? chain.get(1) : pivot;
    if (next.getBalHash().isEmpty()) {
      LOG.info(
          "SNAP2 waiting for the fork that adds block access lists, block {} has none",
          ProgressFormat.block(next.getNumber()));
      return later(FORK_DELAY).thenCompose(unused -> selectPivot());
    }
    LOG.info(
        "SNAP2 pivot selected: {} ({}), {} blocks behind the head",
        ProgressFormat.block(pivot.getNumber()),
        pivot.getHash(),
        chain.size() - 1);
    return CompletableFuture.completedFuture(pivot);
  }

  /** Checks for a pivot move; a failure is logged so the scheduled checks go on. */
  private void maybeMove() {
    // A task given to scheduleWithFixedDelay gets no further runs once it throws, so runtime
    // failures are caught to keep the checks going.
    try {
      final SyncAttempt attempt = this.current;
      if (attempt != null) {
        attempt.maybeMove();
      }
    } catch (RuntimeException e) {
      LOG.warn("SNAP2 pivot move check failed", e);
    }
  }

  private void logProgress() {
    try {
      current()
          .ifPresent(
              attempt -> {
                LOG.info("{}", attempt.progressLine());
                LOG.debug("{}", attempt.details());
              });
    } catch (RuntimeException e) {
      LOG.debug("SNAP2 progress not logged", e);
    }
  }

  /** Hands the scheduler over on success, or stops it on failure. */
  private void end(final BlockHeader pivot, final Throwable error, final Instant started) {
    // Shut down first, so no move check or progress log runs while the last attempt ends.
    control.shutdownNow();
    final SyncAttempt last = current;
    if (last != null) {
      // Kept before endAttempt clears current, so figures() keeps showing the last figures.
      lastFigures = Optional.of(last.figures());
      endAttempt(last);
    }
    if (error == null) {
      LOG.info(
          "SNAP2 sync complete at {} in {} | {} pivot moves, {} restarts",
          ProgressFormat.block(pivot.getNumber()),
          ProgressFormat.duration(Duration.between(started, Instant.now())),
          pivotMoves(),
          restarts.get());
      // The scheduler is handed over before the result completes, so callers waiting on the result
      // find it already passed on.
      handOver.accept(scheduler);
      result.complete(new SnapSyncProcessState(pivot));
    } else {
      // After a stop the error is the cancellation itself, so it is not logged as a failure.
      if (!stopped) {
        LOG.error("SNAP2 sync failed", error);
      }
      scheduler.stop();
      result.completeExceptionally(error);
    }
    executor.shutdownNow();
  }

  private CompletableFuture<Void> later(final Duration delay) {
    // The empty task runs on the delayed executor, so the returned future completes only after the
    // delay.
    return CompletableFuture.runAsync(() -> {}, context.delays().apply(delay));
  }

  private static <T> CompletableFuture<T> stoppedFuture() {
    return CompletableFuture.failedFuture(new CancellationException("SNAP2 sync stopped"));
  }
}
