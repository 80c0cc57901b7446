package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;

import org.hyperledger.besu.ethereum.chain.ChainDataPruner;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.eth.manager.EthPeers;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestScheduler;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncConfiguration;
import org.hyperledger.besu.ethereum.eth.sync.state.SyncState;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.plugin.services.BesuEvents;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the body and receipt back-fill in the background once the initial sync completes, when bodies are missing
 * below the lowest block needed.
 */
public final class BackgroundBackfill implements BesuEvents.InitialSyncCompletionListener {
  private static final Logger LOG = LoggerFactory.getLogger(BackgroundBackfill.class);

  private static final int DECODE_THREADS = 2;
  private static final Duration WORKERS_TIMEOUT = Duration.ofSeconds(30);

  private final MutableBlockchain blockchain;
  private final ProtocolSchedule protocolSchedule;
  private final SyncState syncState;
  private final Optional<ChainDataPruner> chainDataPruner;
  private final boolean enabled;
  private final BodyBackfill.Settings settings;
  private final MetricsSystem metricsSystem;
  // Lazy: no scheduler is created for a back-fill that does not start.
  private final Supplier<RequestSender> senders;
  private final Supplier<ExecutorService> workerPools;

  private BodyBackfill current;
  // Worker pools of the started back-fills.
  private final List<ExecutorService> startedPools = new ArrayList<>();
  private boolean closed;
  // The initial sync scheduler handed over (see handOver): reused by the back-fill.
  private Optional<RequestSender> syncScheduler = Optional.empty();

  /** Builds the background back-fill, enabled per the snap sync configuration. */
  public static BackgroundBackfill create(
      final MutableBlockchain blockchain,
      final ProtocolSchedule protocolSchedule,
      final EthPeers ethPeers,
      final SyncState syncState,
      final Optional<ChainDataPruner> chainDataPruner,
      final SnapSyncConfiguration config,
      final MetricsSystem metricsSystem) {
    final BodyBackfill.Settings settings =
        BodyBackfill.Settings.forBackground(config.isSnapSyncTransactionIndexingEnabled());
    return new BackgroundBackfill(
        blockchain,
        protocolSchedule,
        syncState,
        chainDataPruner,
        config.isSnap2BackfillEnabled(),
        settings,
        metricsSystem,
        () -> RequestScheduler.forSync(ethPeers, metricsSystem, DECODE_THREADS),
        () ->
            Executors.newFixedThreadPool(
                settings.parallelism(),
                Thread.ofPlatform().name("snap2-backfill-", 0).daemon().factory()));
  }

  @VisibleForTesting
  BackgroundBackfill(
      final MutableBlockchain blockchain,
      final ProtocolSchedule protocolSchedule,
      final SyncState syncState,
      final Optional<ChainDataPruner> chainDataPruner,
      final boolean enabled,
      final BodyBackfill.Settings settings,
      final MetricsSystem metricsSystem,
      final Supplier<RequestSender> senders,
      final Supplier<ExecutorService> workerPools) {
    this.blockchain = blockchain;
    this.protocolSchedule = protocolSchedule;
    this.syncState = syncState;
    this.chainDataPruner = chainDataPruner;
    this.enabled = enabled;
    this.settings = settings;
    this.metricsSystem = metricsSystem;
    this.senders = senders;
    this.workerPools = workerPools;
  }

  @Override
  public synchronized void onInitialSyncCompleted() {
    // Taken out first: the handed-over scheduler either goes to the back-fill or is stopped below,
    // never kept for a later completion.
    final Optional<RequestSender> handedOver = syncScheduler;
    syncScheduler = Optional.empty();
    boolean started = false;
    // A completion while a back-fill still runs starts no second one.
    if (!closed && !isRunning()) {
      try {
        started = maybeStart(handedOver);
      } catch (final RuntimeException e) {
        // The back-fill is optional: a start failure must not break the sync.
        LOG.warn("SNAP2 back-fill not started", e);
      }
    }
    // Covers being closed, already running, nothing missing, disabled and a failed start.
    if (!started) {
      handedOver.ifPresent(RequestSender::stop);
    }
  }

  /**
   * Takes over the initial sync scheduler for reuse by the back-fill. It is stopped if this is already closed, if it
   * is replaced by a later one, or if the back-fill does not start.
   */
  public synchronized void handOver(final RequestSender scheduler) {
    if (closed) {
      scheduler.stop();
      return;
    }
    // Only the latest scheduler is reused; a replaced one would otherwise never be stopped.
    syncScheduler.ifPresent(RequestSender::stop);
    syncScheduler = Optional.of(scheduler);
  }

  @Override
  public void onInitialSyncRestart() {
    // closed stays unset, so a later completion can start a new back-fill.
    stop();
  }

  public synchronized void stop() {
    if (current != null) {
      current.stop();
    }
  }

  /** Stops the back-fill at shutdown and waits for its worker threads to exit. */
  public void awaitStop() throws InterruptedException {
    final List<ExecutorService> pools;
    synchronized (this) {
      // Bars any later start from allocating a new thread pool.
      closed = true;
      stop();
      syncScheduler.ifPresent(RequestSender::stop);
      syncScheduler = Optional.empty();
      // A snapshot, awaited outside the monitor.
      pools = List.copyOf(startedPools);
    }
    // One deadline for all pools bounds the whole wait by WORKERS_TIMEOUT; once it has passed, the
    // remaining waits are not positive and return at once.
    final long deadline = System.nanoTime() + WORKERS_TIMEOUT.toNanos();
    boolean terminated = true;
    for (final ExecutorService pool : pools) {
      // &= does not short-circuit, so every pool is still awaited after one times out.
      terminated &= pool.awaitTermination(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
    }
    if (!terminated) {
      LOG.warn("SNAP2 back-fill workers still running after {}", WORKERS_TIMEOUT);
    }
  }

  private boolean isRunning() {
    return current != null && !current.hasEnded();
  }

  private boolean maybeStart(final Optional<RequestSender> handedOver) {
    final Optional<Long> bodiesFrom = blockchain.getBodiesFrom();
    final LongUnaryOperator lowestNeeded = lowestNeeded();
    // E.g. sync floor 999 and no pruner: the lowest needed is 1000, so bodies from 5000 mean
    // 1000..4999 are missing.
    final boolean bodiesMissing =
        bodiesFrom.isPresent()
            && bodiesFrom.get() > lowestNeeded.applyAsLong(blockchain.getChainHeadBlockNumber());
    if (bodiesMissing && !enabled) {
      LOG.info(
          "SNAP2 back-fill disabled, the bodies and receipts below block {} are not downloaded",
          bodiesFrom.get());
    }
    if (bodiesMissing && enabled) {
      // Built before any thread pool is allocated; build stops the sender itself if this fails.
      final BodyBackfill backfill =
          build(bodiesFrom.get(), lowestNeeded, handedOver.orElseGet(senders));
      try {
        final ExecutorService workers = workerPools.get();
        // Terminated pools are dropped so the list does not grow with every restart.
        startedPools.removeIf(ExecutorService::isTerminated);
        startedPools.add(workers);
        // Set before start so that isRunning and stop see this back-fill.
        current = backfill;
        backfill.start(workers);
      } catch (final RuntimeException e) {
        backfill.stop();
        throw e;
      }
      return true;
    }
    return false;
  }

  private BodyBackfill build(
      final long lowest, final LongUnaryOperator lowestNeeded, final RequestSender sender) {
    // A failure building the back-fill would otherwise leak the sender.
    final BodyBackfill backfill;
    try {
      backfill =
          new BodyBackfill(
              blockchain,
              protocolSchedule,
              sender,
              followsTheHead(syncState),
              lowest,
              lowestNeeded,
              settings,
              metricsSystem);
    } catch (final RuntimeException e) {
      sender.stop();
      throw e;
    }
    // Stops the sender whenever the back-fill ends, normally or with a failure.
    backfill.done().whenComplete((r, t) -> sender.stop());
    return backfill;
  }

  // True when a best peer chain head is known and the node is in sync.
  @VisibleForTesting
  static BooleanSupplier followsTheHead(final SyncState syncState) {
    // Evaluated on each call, so it follows the current sync state.
    return () -> syncState.getBestPeerChainHead().isPresent() && syncState.isInSync();
  }

  // The lowest block to back-fill for a given chain head: above the sync floor, and not below what the pruner
  // asks to back-fill.
  private LongUnaryOperator lowestNeeded() {
    // The floor is read once; the pruner is asked for every head. E.g. floor 99 and pruner 500
    // give 500. With no floor the result is at least 1.
    final long floor = blockchain.getSyncFloor().orElse(0L);
    return head ->
        Math.max(
            floor + 1,
            chainDataPruner.map(pruner -> pruner.lowestToBackfill(head)).orElse(0L));
  }
}
