/*
 * Runs one sync attempt in three stages. The floor is written first: the genesis header, or a
 * checkpoint header read from the store or fetched from the network. A HeaderBackfill then
 * downloads headers from the first pivot downward and restarts below the lowest stored header
 * after failures that can be retried. Once headersDone completes, a BodyBackfill fetches bodies
 * and receipts for a window below a later pivot, and setChainHead writes total difficulties and
 * moves the head there. The fields holding running downloads are guarded by the instance lock,
 * while the volatile fields let progress readers and cancel() see state from other threads.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.sync.common.WrongChainException;
import org.hyperledger.besu.ethereum.eth.sync.common.checkpoint.Checkpoint;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.BodyBackfill;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.HeaderBackfill;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.HeaderFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.WriteRetry;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestFailedException;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.exception.StorageException;
import org.hyperledger.besu.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One attempt of the chain sync: headers from the pivot down towards the floor, total
 * difficulties above the floor, and the body and receipt download for the last bodyWindow blocks.
 */
final class SyncChain {

  private static final Logger LOG = LoggerFactory.getLogger(SyncChain.class);
  /**
   * Delay before a failed header download resumes, used by the public constructor's delayed
   * executor.
   */
  private static final Duration RESUME_DELAY = Duration.ofSeconds(5);

  /**
   * headersToCheckpointOnly makes the header download stop at the floor instead of genesis.
   * terminalTotalDifficulty decides whether blocks above the floor are treated as proof-of-stake.
   */
  record Settings(
      int headersPerRequest,
      int headerParallelism,
      int bodyWindow,
      boolean headersToCheckpointOnly,
      boolean indexTransactions,
      Optional<Difficulty> terminalTotalDifficulty) {}

  private final MutableBlockchain blockchain;
  private final ProtocolSchedule protocolSchedule;
  private final RequestSender sender;
  private final HeaderFetcher fetcher;
  private final Optional<Checkpoint> checkpoint;
  private final Settings settings;
  private final MetricsSystem metricsSystem;
  private final ExecutorService executor;
  private final ExecutorService windowWorkers;
  private final Executor resumes;
  private final WriteRetry.Pause pause;
  private final int totalDifficultiesPerCommit;

  /**
   * Completes once: normally when a header download succeeds, or exceptionally on a failure that
   * ends the download, on a failed resume, or on cancel.
   */
  private final CompletableFuture<Void> headersDone = new CompletableFuture<>();
  /**
   * Null until start, which sets it exactly once; the rest of the attempt reads it as the lowest
   * block that must not be replaced.
   */
  private volatile BlockHeader floor;
  private volatile Difficulty floorTotal;
  /**
   * True when the floor's total difficulty already reaches the terminal total difficulty. All
   * higher blocks must then have zero difficulty and share floorTotal as their total.
   */
  private volatile boolean proofOfStakeAboveFloor;
  /**
   * Set before cancel takes the lock. Any locked method that checks it afterwards therefore sees
   * it and starts no new work.
   */
  private volatile boolean cancelled;

  // Progress of the header download.
  private volatile BlockHeader top;
  /**
   * Together with top, gives header progress measured from the first pivot, even across resumes.
   */
  private volatile Instant headersStarted;

  /**
   * These four fields are written and read under the instance lock, so cancel() can grab whatever
   * is running.
   */
  private CompletableFuture<BlockHeader> checkpointFetch;
  private HeaderBackfill headerDownload;
  private BodyBackfill window;
  private BlockHeader windowPivot;

  SyncChain(
      final MutableBlockchain blockchain,
      final ProtocolSchedule protocolSchedule,
      final RequestSender sender,
      final HeaderFetcher fetcher,
      final Optional<Checkpoint> checkpoint,
      final Settings settings,
      final MetricsSystem metricsSystem,
      final ExecutorService executor) {
    // Sizes the window pool from the window parallelism and names its daemon threads
    // snap2-window-0, snap2-window-1 and so on. Resumes are delayed by RESUME_DELAY, and writes
    // retry by sleeping.
    this(
        blockchain,
        protocolSchedule,
        sender,
        fetcher,
        checkpoint,
        settings,
        metricsSystem,
        executor,
        Executors.newFixedThreadPool(
            BodyBackfill.Settings.forWindow(settings.indexTransactions()).parallelism(),
            Thread.ofPlatform().name("snap2-window-", 0).daemon().factory()),
        CompletableFuture.delayedExecutor(RESUME_DELAY.toMillis(), TimeUnit.MILLISECONDS),
        Thread::sleep,
        TOTAL_DIFFICULTIES_PER_COMMIT);
  }

  /**
   * Lets tests inject executors, the retry pause and the commit batch size.
   */
  @VisibleForTesting
  SyncChain(
      final MutableBlockchain blockchain,
      final ProtocolSchedule protocolSchedule,
      final RequestSender sender,
      final HeaderFetcher fetcher,
      final Optional<Checkpoint> checkpoint,
      final Settings settings,
      final MetricsSystem metricsSystem,
      final ExecutorService executor,
      final ExecutorService windowWorkers,
      final Executor resumes,
      final WriteRetry.Pause pause,
      final int totalDifficultiesPerCommit) {
    this.blockchain = blockchain;
    this.protocolSchedule = protocolSchedule;
    this.sender = sender;
    this.fetcher = fetcher;
    // A checkpoint at block 0 is dropped, so the floor falls back to genesis.
    this.checkpoint = checkpoint.filter(c -> c.blockNumber() > 0);
    this.settings = settings;
    this.metricsSystem = metricsSystem;
    this.executor = executor;
    this.windowWorkers = windowWorkers;
    this.resumes = resumes;
    this.pause = pause;
    this.totalDifficultiesPerCommit = totalDifficultiesPerCommit;
  }

  /**
   * Writes the floor and the first pivot, removes the canonical index above the first pivot, and
   * starts the download of everything below it.
   */
  void start(final BlockHeader firstPivot) {
    // Computed outside the lock because it may block on a network fetch, which cancel() must still
    // be able to interrupt.
    final BlockHeader floorHeader = floorHeader();
    if (firstPivot.getNumber() <= floorHeader.getNumber()) {
      throw new IllegalStateException(
          "pivot " + firstPivot.getNumber() + " is not above the floor " + floorHeader.getNumber());
    }
    // Holding the lock across every write keeps cancel() from seeing a half-started attempt.
    synchronized (this) {
      throwIfCancelled();
      Preconditions.checkState(floor == null, "an attempt starts once");
      floor = floorHeader;
      if (checkpoint.isPresent()) {
        floorTotal = checkpoint.get().totalDifficulty();
        // With a checkpoint, the floor header is stored with the checkpoint's total difficulty.
        // Without one, genesis becomes the chain head with its stored total.
        retryWrite(() -> blockchain.unsafeStoreHeader(floorHeader, floorTotal));
      } else {
        floorTotal =
            blockchain
                .getTotalDifficultyByHash(floorHeader.getHash())
                .orElseThrow(() -> new IllegalStateException("no total difficulty for genesis"));
        retryWrite(() -> blockchain.unsafeSetChainHead(floorHeader, floorTotal));
      }
      // Clears canonical entries above the pivot that a previous attempt or chain may have left.
      removeIndexAbove(firstPivot.getNumber());
      retryWrite(() -> blockchain.unsafeSetSyncFloor(floorHeader.getNumber()));
      // Example: with a terminal total difficulty of 100 and a floor total of 120, this is true.
      // With no terminal total difficulty configured, it is false.
      proofOfStakeAboveFloor =
          settings.terminalTotalDifficulty().map(floorTotal::greaterOrEqualThan).orElse(false);
      // Goes through writeHeaders, so the pivot is checked against the floor before being stored.
      writeHeaders(List.of(firstPivot));
      top = firstPivot;
      headersStarted = Instant.now();
      downloadHeaders(firstPivot);
    }
  }

  /** Completes when the header download is done, or exceptionally with the error that ended it. */
  CompletableFuture<Void> headersDone() {
    return headersDone;
  }

  /**
   * Stores headers of a later pivot. A header at the floor number with another hash than the floor
   * fails the call.
   */
  synchronized void storeHeaders(final List<BlockHeader> headers) {
    throwIfCancelled();
    Preconditions.checkState(floor != null, "the attempt has not started");
    writeHeaders(headers);
  }

  /** Downloads bodies and receipts of the last bodyWindow blocks once the headers are done. */
  CompletableFuture<Void> downloadWindow(final BlockHeader pivot) {
    // Runs startWindow on the executor only after headers succeed. If headersDone fails, the
    // returned future fails with it and no window starts.
    return headersDone.thenComposeAsync(ignored -> startWindow(pivot), executor);
  }

  /** Sets the chain head on the window pivot and prunes the index above it. */
  synchronized void setChainHead() {
    throwIfCancelled();
    Preconditions.checkState(
        window != null && window.done().state() == Future.State.SUCCESS,
        "the window is not stored");
    final BlockHeader head = windowPivot;
    // Above a proof-of-stake floor every block adds zero difficulty, so the head's total equals
    // floorTotal and no totals are written.
    final Difficulty total =
        proofOfStakeAboveFloor ? floorTotal : storeTotalDifficulties(head);
    // Checked again because storeTotalDifficulties may run for many commits.
    throwIfCancelled();
    retryWrite(() -> blockchain.unsafeSetChainHead(head, total));
    removeIndexAbove(head.getNumber());
    LOG.info(
        "SNAP2 chain head set to {} | bodies and receipts from {}",
        ProgressFormat.block(head.getNumber()),
        ProgressFormat.block(windowStart(head.getNumber())));
  }

  /** Stops every download. headersDone completes exceptionally and nothing is set again. */
  void cancel() {
    cancelled = true;
    final CompletableFuture<BlockHeader> fetch;
    final HeaderBackfill runningHeaders;
    final BodyBackfill runningWindow;
    // Only references are copied under the lock; stopping happens outside it so a locked method
    // cannot block cancel.
    synchronized (this) {
      fetch = checkpointFetch;
      runningHeaders = headerDownload;
      runningWindow = window;
    }
    if (fetch != null) {
      fetch.cancel(false);
    }
    if (runningHeaders != null) {
      runningHeaders.stop();
    }
    if (runningWindow != null) {
      runningWindow.stop();
    }
    // Interrupts window workers even if no window was created.
    windowWorkers.shutdownNow();
    // Has no effect if headersDone already completed.
    headersDone.completeExceptionally(new CancellationException("attempt abandoned"));
  }

  /** Headers stored below the top and the number of headers left to download. */
  record HeaderProgress(long stored, long left, Duration elapsed) {}

  HeaderProgress headerProgress() {
    final HeaderBackfill download;
    synchronized (this) {
      download = headerDownload;
    }
    if (download == null) {
      return new HeaderProgress(0, 0, Duration.ZERO);
    }
    // stored counts down from the first pivot to the lowest stored header. left comes from the
    // current download only, which after a resume covers just the range below the resume point.
    return new HeaderProgress(
        top.getNumber() - download.lowestStored(),
        download.total() - download.done(),
        Duration.between(headersStarted, Instant.now()));
  }

  /** Body and receipt download progress through the window, zero before it starts. */
  double windowProgress() {
    final BodyBackfill bodies;
    final BlockHeader pivot;
    synchronized (this) {
      bodies = window;
      pivot = windowPivot;
    }
    if (bodies == null) {
      return 0.0;
    }
    // Example: pivot 1000, bodyWindow 128 and floor 0 give a start of 873 and a size of 128.
    final long size = pivot.getNumber() - windowStart(pivot.getNumber()) + 1;
    return Math.min(1.0, bodies.blocksStored() / (double) size);
  }

  /** Waits for the window download to stop after {@link #cancel()}. */
  void awaitStop() throws InterruptedException {
    // Only meaningful after cancel() has called shutdownNow; otherwise the pool keeps running and
    // this waits the full timeout.
    if (!windowWorkers.awaitTermination(WORKERS_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
      LOG.warn("SNAP2 window workers still running after {}", WORKERS_TIMEOUT);
    }
  }

  private void throwIfCancelled() {
    if (cancelled) {
      throw new CancellationException("attempt abandoned");
    }
  }

  // The genesis header without a checkpoint, otherwise the checkpoint header from the store or the
  // network.
  private BlockHeader floorHeader() {
    if (checkpoint.isEmpty()) {
      return blockchain.getGenesisBlockHeader();
    }
    final Checkpoint trusted = checkpoint.get();
    final BlockHeader header =
        blockchain.getBlockHeader(trusted.blockHash()).orElseGet(() -> fetchCheckpoint(trusted.blockHash()));
    // Guards against a checkpoint whose hash and number disagree, whether the header came from the
    // store or the network.
    if (header.getNumber() != trusted.blockNumber()) {
      throw new IllegalStateException(
          "checkpoint " + trusted.blockHash() + " is not at block " + trusted.blockNumber());
    }
    return header;
  }

  private BlockHeader fetchCheckpoint(final Hash hash) {
    final CompletableFuture<BlockHeader> fetch;
    // Registered under the lock so cancel() can cancel the fetch while this thread blocks on
    // get().
    synchronized (this) {
      throwIfCancelled();
      fetch = fetcher.byHash(hash, SyncRequest.Priority.HEADERS);
      checkpointFetch = fetch;
    }
    try {
      return fetch.get();
    } catch (final InterruptedException e) {
      // Restores the interrupt flag after cancelling the request, then reports the interrupt as a
      // cancellation.
      fetch.cancel(false);
      Thread.currentThread().interrupt();
      throw new CancellationException("interrupted while downloading the checkpoint");
    } catch (final ExecutionException e) {
      // An unavailable checkpoint is reported as a RestartException carrying the root cause's
      // message.
      throw new RestartException(
          "checkpoint " + hash + " unavailable: " + ExceptionUtils.rootCause(e).getMessage(), e);
    }
  }

  // Removes the canonical index entries above the given number.
  private void removeIndexAbove(final long number) {
    long highest = number;
    // Scans upward until the first missing number. Example: number 100 with hashes at 101 through
    // 103 gives highest 103 and one range removal; with no hash at 101, nothing is written.
    while (blockchain.getBlockHashByNumber(highest + 1).isPresent()) {
      highest++;
    }
    if (highest > number) {
      final long last = highest;
      retryWrite(() -> blockchain.unsafeRemoveCanonicalIndexRange(number, last));
    }
  }

  // A header at the floor number with another hash means the pivot is on another chain.
  private void writeHeaders(final List<BlockHeader> headers) {
    // Runs for every batch, including the first pivot and later pivots' headers. A mismatch at the
    // floor number means the downloaded chain cannot reach the floor.
    if (headers.stream()
        .anyMatch(
            h -> h.getNumber() == floor.getNumber() && !h.getHash().equals(floor.getHash()))) {
      throw new WrongChainException(
          "checkpoint " + floor.getHash() + " is not on the chain of the pivot");
    }
    if (!proofOfStakeAboveFloor) {
      blockchain.storeBlockHeaders(headers);
      return;
    }
    // Headers at or below the floor keep their normal storage; only those above it get the shared
    // total.
    final Map<Boolean, List<BlockHeader>> aboveFloor =
        headers.stream().collect(Collectors.partitioningBy(h -> h.getNumber() > floor.getNumber()));
    // A nonzero difficulty above a floor that already reached the terminal total is impossible on
    // the expected chain.
    if (aboveFloor.get(true).stream().anyMatch(h -> !h.getDifficulty().isZero())) {
      throw new WrongChainException(
          "proof-of-work blocks above the terminal total difficulty lead to the pivot");
    }
    if (!aboveFloor.get(false).isEmpty()) {
      blockchain.storeBlockHeaders(aboveFloor.get(false));
    }
    if (!aboveFloor.get(true).isEmpty()) {
      // Stored with floorTotal because zero-difficulty blocks do not change the total.
      blockchain.storeBlockHeaders(aboveFloor.get(true), floorTotal);
    }
  }

  // Stores the total difficulties from the floor up to the head, totalDifficultiesPerCommit blocks
  // per commit.
  private Difficulty storeTotalDifficulties(final BlockHeader head) {
    Difficulty total = floorTotal;
    // Example: floor 0, head 25000 and a batch size of 10000 give three calls ending at 10000,
    // 20000 and 25000. Each call returns the total used to start the next.
    for (long parent = floor.getNumber();
        parent < head.getNumber();
        parent += totalDifficultiesPerCommit) {
      throwIfCancelled();
      total =
          blockchain.unsafeStoreSyncTotalDifficulties(
              parent, total, Math.min(head.getNumber(), parent + totalDifficultiesPerCommit));
    }
    return total;
  }

  /**
   * Also called from resumeBelow with the lowest stored header as the new top. The stop point is
   * the floor or genesis depending on headersToCheckpointOnly.
   */
  private synchronized void downloadHeaders(final BlockHeader top) {
    final HeaderBackfill download =
        new HeaderBackfill(
            sender,
            protocolSchedule,
            this::writeHeaders,
            fetcher,
            settings.headersToCheckpointOnly() ? floor : blockchain.getGenesisBlockHeader(),
            top,
            settings.headersPerRequest(),
            settings.headerParallelism(),
            metricsSystem);
    headerDownload = download;
    // Completion is handled per download instance, so a resume replaces headerDownload with a new
    // one.
    download.run(executor).whenComplete((result, error) -> downloaded(download, error));
  }

  private void downloaded(final HeaderBackfill download, final Throwable error) {
    if (error == null) {
      headersDone.complete(null);
      return;
    }
    download.stop();
    // Failures that a resume cannot fix end the download; they may be wrapped in other exceptions.
    final Optional<Throwable> lasting =
        Throwables.getCausalChain(error).stream().filter(SyncChain::endsTheDownload).findFirst();
    // A lasting failure is reported as itself, not as its wrapper. Any other failure after cancel
    // is dropped, because cancel already failed headersDone.
    if (lasting.isPresent()) {
      headersDone.completeExceptionally(lasting.get());
    } else if (!cancelled) {
      LOG.warn(
          "SNAP2 header download failed, resuming: {}",
          ExceptionUtils.rootCause(error).getMessage());
      // Read before the delay so the resume starts from what this run stored.
      final long lowestStored = download.lowestStored();
      // Resumes below the lowest stored header after a delay.
      CompletableFuture.runAsync(() -> resumeBelow(lowestStored), resumes)
          .exceptionally(
              failure -> {
                headersDone.completeExceptionally(failure);
                return null;
              });
    }
  }

  /**
   * A wrong chain, a storage failure or a deliberately stopped request cannot be fixed by
   * retrying. Any other RequestFailedException reason resumes.
   */
  private static boolean endsTheDownload(final Throwable failure) {
    return failure instanceof WrongChainException
        || failure instanceof StorageException
        || failure instanceof RequestFailedException request
            && request.reason() == RequestFailedException.Reason.STOPPED;
  }

  private synchronized void resumeBelow(final long lowestStored) {
    // The lock plus this check ensures cancel() either sees the new download or prevents it from
    // starting.
    if (cancelled) {
      return;
    }
    // If the lowest stored header is gone, this throws and the exceptionally handler fails
    // headersDone.
    downloadHeaders(
        blockchain
            .getBlockHeader(lowestStored)
            .orElseThrow(() -> new IllegalStateException("lost the lowest stored header")));
  }

  private synchronized CompletableFuture<Void> startWindow(final BlockHeader pivot) {
    throwIfCancelled();
    // The pivot must be canonical after the header download, so the window follows stored headers.
    Preconditions.checkState(window == null, "the window downloads once");
    Preconditions.checkState(
        blockchain.blockIsOnCanonicalChain(pivot.getHash()),
        "pivot %s is not canonical",
        pivot.getNumber());
    // The window's lower bound is fixed here; the second argument to BodyBackfill below returns
    // this value whatever head it is given.
    final long from = windowStart(pivot.getNumber());
    window =
        new BodyBackfill(
            blockchain,
            protocolSchedule,
            sender,
            () -> true,
            pivot.getNumber() + 1,
            head -> from,
            BodyBackfill.Settings.forWindow(settings.indexTransactions()),
            metricsSystem);
    windowPivot = pivot;
    window.start(windowWorkers);
    return window.done();
  }

  // The window never starts at or below the floor.
  private long windowStart(final long pivot) {
    // Example: pivot 1000 with bodyWindow 128 starts at 873, but with a floor of 900 it starts at
    // 901.
    return Math.max(floor.getNumber() + 1, pivot - settings.bodyWindow() + 1);
  }

  private void retryWrite(final Runnable write) {
    // Every direct store write in this class goes through here so that a failed write is retried
    // with the configured pause.
    WriteRetry.run(write, pause);
  }

  /**
   * Upper bound for awaitStop before it logs that workers are still running.
   */
  private static final Duration WORKERS_TIMEOUT = Duration.ofSeconds(30);
  private static final int TOTAL_DIFFICULTIES_PER_COMMIT = 10_000;
}
