package org.hyperledger.besu.ethereum.eth.sync.snap2;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.BalFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.ChainHeadSource;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.HeaderFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.Pivot;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateSync;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.trie.WorldStateTrieBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The whole of one SNAP2 sync attempt: pivot moves during the state download, then the trie build
 * while the rest of the headers still travel.
 */
final class SyncAttempt {

  private static final Logger LOG = LoggerFactory.getLogger(SyncAttempt.class);

  /** How long a stop waits for a running trie build before warning. */
  private static final Duration BUILD_TIMEOUT = Duration.ofSeconds(30);

  /** Everything a sync holds, with suppliers of the parts one attempt needs fresh. */
  record Context(
      MutableBlockchain blockchain,
      SyncStateStorage storage,
      ChainHeadSource heads,
      HeaderFetcher fetcher,
      BalFetcher balFetcher,
      PivotMoves.Settings moveSettings,
      Supplier<StateSync> stateSyncs,
      Supplier<SyncChain> chains,
      Function<Predicate<Bytes32>, WorldStateTrieBuilder> trieBuilders,
      Executor executor,
      Function<Duration, Executor> delays) {}

  enum Stage {
    STATE,
    TRIES,
    CHAIN,
    DONE;

    /**
     * Locale.ROOT keeps the label the same under any default locale, so TRIES gives tries.
     */
    String label() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final Context context;
  private final BlockHeader firstPivot;
  private final StateSync stateSync;
  private final SyncChain chain;
  private final PivotMoves moves;
  /**
   * This is only ever completed exceptionally, by a pivot-move failure or a header-download abort.
   * Start races it against the normal result.
   */
  private final CompletableFuture<BlockHeader> aborted = new CompletableFuture<>();
  /**
   * Cancel counts this down when no build exists, and buildTries counts it down when its build
   * ends, however it ends. A second count down does nothing at a count of one.
   */
  private final CountDownLatch buildEnded = new CountDownLatch(1);
  private volatile boolean cancelled;
  private volatile Stage stage = Stage.STATE;
  /**
   * Guarded by this: written in newTrieBuilder and read in cancel and trieBuilder under the same
   * lock.
   */
  private WorldStateTrieBuilder trieBuilder;

  SyncAttempt(final Context context, final BlockHeader firstPivot) {
    this.context = context;
    this.firstPivot = firstPivot;
    stateSync = context.stateSyncs().get();
    chain = context.chains().get();
    moves =
        new PivotMoves(
            stateSync,
            chain::storeHeaders,
            context.blockchain(),
            context.heads(),
            context.fetcher(),
            context.balFetcher(),
            context.moveSettings(),
            aborted::completeExceptionally,
            context.delays());
  }

  /** Runs the attempt; aborts on a header-download failure or a failure of the pivot moves. */
  CompletableFuture<BlockHeader> start() {
    // Headers start before the state download, so both run side by side.
    chain.start(firstPivot);
    // A header-download abort must fail the attempt even while the trie build still runs
    chain
        .headersDone()
        .exceptionally(
            error -> {
              if (!cancelled) {
                aborted.completeExceptionally(error);
              }
              return null;
            });
    final CompletableFuture<BlockHeader> synced =
        stateSync
            .start(firstPivot)
            // a state-download failure becomes a restart unless the attempt was cancelled
            .exceptionallyCompose(this::stateFailed)
            // settle the pivot once the state download ended
            .thenCompose(unused -> moves.settle())
            // catch up with the head
            .thenCompose(unused -> moves.catchUp())
            // build the tries while the window downloads
            .thenComposeAsync(unused -> buildTriesWithWindow(), context.executor())
            // set the chain head and end the sync
            .thenApply(
                pivot -> {
                  chain.setChainHead();
                  stage = Stage.DONE;
                  return pivot;
                });
    // Whichever finishes first decides. Since aborted only ever fails, an abort fails the attempt
    // while the download or build is still running.
    return synced.applyToEither(aborted, Function.identity());
  }

  /** Moves the pivot when the pivot moves call for it. */
  void maybeMove() {
    moves.maybeMove();
  }

  /** Abandons the attempt: its downloads and any trie build wind down. */
  void cancel() {
    // This is set before the stops below, so failures they cause keep their original errors
    // instead of turning into restarts or aborts.
    cancelled = true;
    moves.stop();
    stateSync.stop();
    chain.cancel();
    final WorldStateTrieBuilder builder;
    // This pairs with newTrieBuilder under the same lock: either the builder already exists and is
    // cancelled here, or newTrieBuilder sees cancelled and throws.
    synchronized (this) {
      builder = trieBuilder;
    }
    // a still-running build confirms the cancel when it ends; without one, nothing holds it
    if (builder == null) {
      buildEnded.countDown();
    } else {
      builder.cancel();
    }
  }

  /** Waits until the chain download stopped and, for a bounded time, the trie build ended. */
  void awaitStop() throws InterruptedException {
    chain.awaitStop();
    // The wait is bounded: after 30 seconds the stop returns with only a warning, and the build
    // may still be running.
    if (!buildEnded.await(BUILD_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
      LOG.warn("SNAP2 trie build still running after {}", BUILD_TIMEOUT);
    }
  }

  /** Waits until a trie build has ended too. */
  void awaitEnd() throws InterruptedException {
    awaitStop();
    // After the bounded wait, this one waits without limit.
    buildEnded.await();
  }

  long pivotMoves() {
    return moves.moves();
  }

  record Progress(double state, double tries, double headers, double bodies) {}

  /** The attempt's progress across the whole sync, 0.0 to 1.0 per stage. */
  Progress progress() {
    // Read once, so every share below follows the same stage even if it changes meanwhile.
    final Stage current = stage;
    final SyncChain.HeaderProgress headers = chain.headerProgress();
    final double stateShare = current == Stage.STATE ? stateSync.accountCoverage() : 1.0;
    final double triesShare =
        switch (current) {
          case STATE -> 0.0;
          case TRIES ->
              trieBuilder()
                  .map(build -> share(build.accountsProcessed(), stateSync.downloadedAccounts(), false))
                  .orElse(0.0);
          case CHAIN, DONE -> 1.0;
        };
    return new Progress(
        stateShare,
        triesShare,
        share(headers.stored(), headers.stored() + headers.left(), chain.headersDone().isDone()),
        current == Stage.DONE ? 1.0 : chain.windowProgress());
  }

  record Figures(
      long pivot,
      Stage stage,
      Progress progress,
      long accounts,
      long slots,
      long codes,
      long pendingStorages,
      long peersWithoutState,
      long storageTriesBuilt,
      long storageTriesUpdated,
      long storageTriesLeft,
      long storageTrieUpdatesPending,
      long trieAccounts,
      long trieSlots,
      long keptStorageTries) {}

  /** The live progress figures. */
  Figures figures() {
    final Optional<WorldStateTrieBuilder> build = trieBuilder();
    return new Figures(
        pivotNumber(),
        stage,
        progress(),
        stateSync.downloadedAccounts(),
        stateSync.downloadedSlots(),
        stateSync.downloadedCodes(),
        stateSync.pendingStorageCount(),
        stateSync.peersWithoutState(),
        stateSync.storageTriesBuilt(),
        stateSync.storageTriesUpdated(),
        stateSync.storageTriesLeft(),
        stateSync.storageTrieUpdatesPending(),
        build.map(WorldStateTrieBuilder::accountsProcessed).orElse(0L),
        build.map(WorldStateTrieBuilder::slotsProcessed).orElse(0L),
        build.map(WorldStateTrieBuilder::keptStorageTries).orElse(0L));
  }

  /** The progress line per stage, with the header ETA. */
  String progressLine() {
    final Progress progress = progress();
    final SyncChain.HeaderProgress headers = chain.headerProgress();
    final StringBuilder line =
        new StringBuilder("SNAP2 sync | state ")
            .append(ProgressFormat.percent(progress.state()))
            .append(" | tries ")
            .append(ProgressFormat.percent(progress.tries()))
            .append(" | headers ")
            .append(ProgressFormat.percent(progress.headers()));
    ProgressFormat.eta(headers.stored(), headers.left(), headers.elapsed())
        .ifPresent(left -> line.append(", ETA ").append(left));
    return line
        .append(" | bodies ")
        .append(ProgressFormat.percent(progress.bodies()))
        .toString();
  }

  /** The detail line of the download figures. */
  String details() {
    return "SNAP2 details | pivot "
        + ProgressFormat.block(pivotNumber())
        + " | accounts "
        + ProgressFormat.count(stateSync.downloadedAccounts())
        + " | slots "
        + ProgressFormat.compact(stateSync.downloadedSlots())
        + " | bytecodes "
        + ProgressFormat.compact(stateSync.downloadedCodes())
        + " | storages pending "
        + ProgressFormat.count(stateSync.pendingStorageCount())
        + " | storage tries "
        + ProgressFormat.compact(stateSync.storageTriesBuilt())
        + " built, "
        + ProgressFormat.compact(stateSync.storageTriesUpdated())
        + " updated, "
        + ProgressFormat.compact(stateSync.storageTriesLeft())
        + " left | peers left out "
        + stateSync.peersWithoutState();
  }

  Stage stage() {
    return stage;
  }

  long pivotNumber() {
    final Pivot pivot = stateSync.pivot();
    // This is 0 until the state download has picked a pivot.
    return pivot == null ? 0 : pivot.header().getNumber();
  }

  /** The trie build behind the attempt, once it has built one. */
  synchronized Optional<WorldStateTrieBuilder> trieBuilder() {
    return Optional.ofNullable(trieBuilder);
  }

  private static double share(final long done, final long total, final boolean over) {
    // A zero or negative total gives 1.0 when over and 0.0 otherwise. The ratio is capped at 1, so
    // 120 done of 100 gives 1.0.
    if (total <= 0) {
      return over ? 1.0 : 0.0;
    }
    return Math.min(1, (double) done / total);
  }

  private CompletableFuture<Void> stateFailed(final Throwable error) {
    // After a cancel the original error passes through unchanged; otherwise it is wrapped in a
    // RestartException.
    return cancelled
        ? CompletableFuture.failedFuture(error)
        : CompletableFuture.failedFuture(new RestartException("the state download failed", error));
  }

  private CompletableFuture<BlockHeader> buildTriesWithWindow() {
    final BlockHeader pivot = stateSync.pivot().header();
    // The window download starts before the trie build, so it runs while this thread blocks in the
    // build.
    final CompletableFuture<Void> window = chain.downloadWindow(pivot);
    buildTries(pivot);
    if (!chain.headersDone().isDone()) {
      LOG.info("SNAP2 tries built, waiting for the header download");
    }
    return window.thenApply(unused -> pivot);
  }

  private void buildTries(final BlockHeader pivot) {
    try {
      // This is made first, so a cancelled attempt throws here before the storage tries are
      // finished or the state sync stopped. The finally still releases the stop.
      final WorldStateTrieBuilder builder = newTrieBuilder();
      stateSync.finishStorageTries();
      stateSync.stop();
      final Instant started = Instant.now();
      LOG.info(
          "SNAP2 trie build started at {} | accounts {} | storage tries built while downloading {}",
          ProgressFormat.block(pivot.getNumber()),
          ProgressFormat.compact(stateSync.downloadedAccounts()),
          ProgressFormat.compact(stateSync.storageTriesBuilt()));
      final WorldStateTrieBuilder.Result built = builder.build();
      // Nothing is saved and the sync is not marked complete unless the built root equals the
      // pivot's state root.
      if (!built.root().equals(pivot.getStateRoot().getBytes())) {
        throw new RestartException(
            "built state root "
                + built.root()
                + " does not match the root "
                + pivot.getStateRoot()
                + " of block "
                + pivot.getNumber());
      }
      context.storage().saveWorldState(pivot, built.rootNode());
      context.storage().completeSync();
      // The stage becomes CHAIN only after the world state is saved and the sync marked complete.
      stage = Stage.CHAIN;
      LOG.info(
          "SNAP2 trie build complete in {} | root verified | accounts {} | storage tries kept {} | slots read {}",
          ProgressFormat.duration(Duration.between(started, Instant.now())),
          ProgressFormat.compact(built.accounts()),
          ProgressFormat.compact(built.keptStorageTries()),
          ProgressFormat.compact(built.slots()));
    } finally {
      // releases a stop waiting for the build, however the build ended
      buildEnded.countDown();
    }
  }

  private synchronized WorldStateTrieBuilder newTrieBuilder() {
    if (cancelled) {
      throw new CancellationException("attempt abandoned");
    }
    trieBuilder = context.trieBuilders().apply(stateSync::storageTrieLeft);
    // Set after trieBuilder under the lock, so a reader that sees TRIES also finds the builder.
    stage = Stage.TRIES;
    return trieBuilder;
  }
}
