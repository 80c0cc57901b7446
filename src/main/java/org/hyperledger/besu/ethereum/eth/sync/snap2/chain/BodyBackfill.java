/*
 * Each worker loops through the same cycle: check that the node is in sync, claim a block range
 * under the shared ranges, read its headers from the local chain, fetch bodies and then receipts
 * from peers, and store what is canonical and still at or above the floor. Request sizes follow
 * running averages of body and receipt sizes, which are kept under their own lock. The ranges, the
 * stored counters and the recorded lowest block share the object lock. start hands over the
 * executor and launches the workers. The first call to end, whether from reaching the floor, from
 * stop or from a fatal error, records the lowest block, shuts the workers down and completes done.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongUnaryOperator;
import java.util.function.Supplier;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockWithReceipts;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.core.encoding.receipt.SyncTransactionReceiptEncoder;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetSyncBlockBodiesFromPeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetSyncReceiptsFromPeerTask;
import org.hyperledger.besu.ethereum.eth.sync.StorageExceptionManager;
import org.hyperledger.besu.ethereum.eth.sync.snap2.ProgressFormat;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.PeerTaskRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.rlp.SimpleNoCopyRlpEncoder;
import org.hyperledger.besu.metrics.BesuMetricCategory;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.exception.StorageException;
import org.hyperledger.besu.plugin.services.metrics.LabelledSuppliedMetric;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the bodies and receipts of the blocks below the lowest stored one, counting down to the
 * floor given by {@code lowestNeeded} at the current chain head, with several workers in parallel.
 *
 * <p>It runs either as a background back-fill or as a window; only the background one logs its
 * progress and registers metrics.
 *
 * <p>Bodies and receipts are stored a range at a time, only for the blocks still at or above the
 * floor, and only when the range is canonical. {@code blocksStored} counts what actually reached
 * the store, not what was downloaded.
 */
public final class BodyBackfill {
  private static final Logger LOG = LoggerFactory.getLogger(BodyBackfill.class);
  private static final Duration LOG_INTERVAL = Duration.ofMinutes(1);
  private static final Duration POLL_INTERVAL = Duration.ofSeconds(1);
  private static final Duration RETRY_DELAY = Duration.ofSeconds(5);

  // Bytes stored between two writes of the lowest stored block.
  private static final long RECORD_BYTES = 64L * 1024 * 1024;

  // Target size of a single response, used to size the requests.
  private static final double RESPONSE_BYTES = 2.0 * 1024 * 1024;
  /**
   * These bounds apply to body ranges; the maximum also caps receipt groups.
   */
  private static final int MIN_RANGE_BLOCKS = 8;
  private static final int MAX_RANGE_BLOCKS = 128;
  /**
   * This first guess makes the first body range 2 MiB / 64 KiB = 32 blocks.
   */
  private static final double INITIAL_BODY_BYTES = 64.0 * 1024;

  private enum State {
    RUNNING,
    PAUSED,
    DONE,
    STOPPED;

    /**
     * The lowercase name is used both in the progress line and as the metric label.
     */
    private String label() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  public record Settings(
      String label,
      int parallelism,
      long recordBytes,
      Duration pollInterval,
      Duration retryDelay,
      int maxRangeBlocks,
      boolean indexTransactions,
      boolean background) {

    /** Settings for the background back-fill. */
    public static Settings forBackground(final boolean indexTransactions) {
      // The background run uses eight workers and a window uses four; the byte, interval and range
      // limits come from the class constants.
      return of("back-fill", 8, indexTransactions, true);
    }

    /** Settings for a window. */
    public static Settings forWindow(final boolean indexTransactions) {
      return of("window", 4, indexTransactions, false);
    }

    private static Settings of(
        final String label,
        final int parallelism,
        final boolean indexTransactions,
        final boolean background) {
      return new Settings(
          label,
          parallelism,
          RECORD_BYTES,
          POLL_INTERVAL,
          RETRY_DELAY,
          MAX_RANGE_BLOCKS,
          indexTransactions,
          background);
    }
  }

  private final MutableBlockchain blockchain;
  private final ProtocolSchedule protocolSchedule;
  private final RequestSender sender;
  private final BooleanSupplier inSync;
  private final LongUnaryOperator lowestNeeded;
  private final Settings settings;
  private final WriteRetry.Pause pause;

  private final SyncTransactionReceiptEncoder receiptEncoder =
      new SyncTransactionReceiptEncoder(new SimpleNoCopyRlpEncoder());

  /**
   * It is completed only in end, either normally or with the failure that ended the run.
   */
  private final CompletableFuture<Void> done = new CompletableFuture<>();
  private final AtomicLong blocksStored = new AtomicLong();
  /**
   * It feeds the byte counter metric and the throughput shown in the progress line.
   */
  private final AtomicLong bytesStored = new AtomicLong();
  /**
   * Workers compare-and-set this value so only one of them logs in each interval.
   */
  private final AtomicLong lastLogNanos = new AtomicLong();
  /**
   * The block the run started from; the progress percentage is measured from it.
   */
  private final long initialLowest;
  /**
   * This is the lock for the two averages only, so sizing a request never waits on a store.
   */
  private final Object averages = new Object();

  // The ranges and the record fields are guarded by the object lock; the averages by their own
  // lock.
  private final BackfillRanges ranges;
  /**
   * The last value written through unsafeSetBodiesFrom; it only ever moves down.
   */
  private long recordedLowest;
  /**
   * It is reset only when a lower block is actually recorded.
   */
  private long bytesSinceRecord;
  private double averageBodyBytes = INITIAL_BODY_BYTES;
  /**
   * Zero means no receipt has been seen yet, which receiptBlocks treats as a special case.
   */
  private double averageReceiptBytes;

  /**
   * It is volatile so stop can read it without taking the lock.
   */
  private volatile ExecutorService workers;
  /**
   * Set only inside end under the lock, but read without it by every worker loop.
   */
  private volatile boolean ended;
  /**
   * It stays PAUSED until the first range is claimed.
   */
  private volatile State state = State.PAUSED;
  private volatile Instant started = Instant.now();
  /**
   * Bytes stored at the previous progress line; the logged rate is the difference from it.
   */
  private volatile long loggedBytes;

  public BodyBackfill(
      final MutableBlockchain blockchain,
      final ProtocolSchedule protocolSchedule,
      final RequestSender sender,
      final BooleanSupplier inSync,
      final long lowestStored,
      final LongUnaryOperator lowestNeeded,
      final Settings settings,
      final MetricsSystem metricsSystem) {
    // This constructor waits between write retries with Thread::sleep.
    this(
        blockchain,
        protocolSchedule,
        sender,
        inSync,
        lowestStored,
        lowestNeeded,
        settings,
        metricsSystem,
        Thread::sleep);
  }

  @VisibleForTesting
  BodyBackfill(
      final MutableBlockchain blockchain,
      final ProtocolSchedule protocolSchedule,
      final RequestSender sender,
      final BooleanSupplier inSync,
      final long lowestStored,
      final LongUnaryOperator lowestNeeded,
      final Settings settings,
      final MetricsSystem metricsSystem,
      final WriteRetry.Pause pause) {
    Preconditions.checkArgument(
        settings.parallelism() > 0, "parallelism must be positive");
    // A minimum of 8 keeps the lower bound of the clamp in rangeBlocks from exceeding its upper
    // bound.
    Preconditions.checkArgument(
        settings.maxRangeBlocks() >= MIN_RANGE_BLOCKS,
        "maxRangeBlocks must be at least %s",
        MIN_RANGE_BLOCKS);
    this.blockchain = blockchain;
    this.protocolSchedule = protocolSchedule;
    this.sender = sender;
    this.inSync = inSync;
    // The ranges and the recorded lowest block both start from the same block.
    this.ranges = new BackfillRanges(lowestStored);
    this.initialLowest = lowestStored;
    this.recordedLowest = lowestStored;
    this.lowestNeeded = lowestNeeded;
    this.settings = settings;
    this.pause = pause;
    if (settings.background()) {
      registerMetrics(metricsSystem);
    }
  }

  public void start(final ExecutorService workers) {
    // Under the lock, so a concurrent end either sees these workers or has already ended.
    synchronized (this) {
      this.workers = workers;
      if (ended) {
        workers.shutdown();
        return;
      }
      // When the floor is already met no worker starts, and finish completes done normally.
      if (!reachedFloor()) {
        launch(workers);
        return;
      }
    }
    LOG.info(
        "SNAP2 {}: every block from {} has its body and receipts",
        settings.label(), ProgressFormat.block(lowestStored()));
    finish();
  }

  private void launch(final ExecutorService workers) {
    // For example, with the lowest stored block at 1,000 and the floor at 200, the line reports
    // 800 blocks, from 999 down to 200.
    final long lowest = lowestStored();
    final long floor = floor();
    started = Instant.now();
    LOG.info(
        "SNAP2 {} started | {} blocks, {} down to {}",
        settings.label(),
        ProgressFormat.compact(lowest - floor),
        ProgressFormat.block(lowest - 1),
        ProgressFormat.block(floor));
    lastLogNanos.set(System.nanoTime());
    // The tasks coordinate only through the ranges they claim and the shared lock.
    for (int i = 0; i < settings.parallelism(); i++) {
      workers.execute(this::run);
    }
  }

  public void stop() {
    // end runs first so loops see ended and done fails with a cancellation; shutdownNow then
    // interrupts workers that are sleeping or waiting on a peer.
    end(cancellation());
    final ExecutorService running = workers;
    if (running != null) {
      running.shutdownNow();
    }
  }

  public CompletableFuture<Void> done() {
    return done;
  }

  boolean hasEnded() {
    return ended;
  }

  public synchronized long lowestStored() {
    return ranges.lowest();
  }

  public long blocksRemaining() {
    // The result is clamped at zero, so a floor that rises past the lowest block counts as
    // finished.
    return Math.max(0, lowestStored() - floor());
  }

  public long blocksStored() {
    return blocksStored.get();
  }

  private void run() {
    try {
      while (!ended) {
        try {
          step();
        } catch (final RuntimeException e) {
          LOG.debug("Body back-fill step failed, retrying: {}", e.getMessage());
          Thread.sleep(settings.retryDelay().toMillis());
        }
      }
    } catch (final MissingHeaderException e) {
      LOG.warn("SNAP2 {} stopped: {}", settings.label(), e.getMessage());
      end(e);
    } catch (final InterruptedException e) {
      end(new CancellationException("body download interrupted"));
      Thread.currentThread().interrupt();
    }
  }

  private void step() throws InterruptedException, MissingHeaderException {
    // Only the background back-fill reports its progress.
    if (settings.background()) {
      maybeLog();
    }
    // While the node is out of sync, the state shows paused, nothing is claimed and the worker
    // polls again.
    if (!inSync.getAsBoolean()) {
      pause();
      Thread.sleep(settings.pollInterval().toMillis());
      return;
    }
    // This check comes before claiming, so the first worker to see the floor reached ends the run;
    // end acts only once.
    if (reachedFloor()) {
      finish();
      return;
    }
    final Optional<BlockRanges.Gap> claimed = claimRange();
    // No range could be claimed at this floor and size, so the worker waits one poll interval.
    if (claimed.isEmpty()) {
      Thread.sleep(settings.pollInterval().toMillis());
      return;
    }
    final BlockRanges.Gap range = claimed.get();
    try {
      // Headers come from the local chain; bodies and then receipts each block on their peer
      // answers.
      final List<SyncBlockWithReceipts> blocks = receipts(bodies(headers(range)));
      updateAverages(blocks);
      store(range, blocks);
    } catch (final RuntimeException e) {
      // A store that will not recover on its own ends the back-fill rather than looping on it;
      // anything transient gets another try.
      if (e instanceof final StorageException storage
          && !StorageExceptionManager.canRetryOnError(storage)) {
        LOG.warn("SNAP2 {} stopped: {}", settings.label(), e.getMessage(), e);
        end(e);
        return;
      }
      // After end, a cancelled send lands here; skipping the delay lets the worker exit promptly.
      if (!ended) {
        LOG.debug(
            "Blocks {} to {} failed, asked again later: {}",
            range.from(),
            range.to(),
            e.getMessage());
        Thread.sleep(settings.retryDelay().toMillis());
      }
    } finally {
      // The claim is always released, whether the step stored, failed or was cancelled.
      release(range);
    }
  }

  /** The lowest block needed at the current chain head. */
  private long floor() {
    // The floor is computed from the current head, so it can rise while the run goes on.
    return lowestNeeded.applyAsLong(blockchain.getChainHeadBlockNumber());
  }

  private boolean reachedFloor() {
    return blocksRemaining() == 0;
  }

  private synchronized void pause() {
    // The ended check keeps the final DONE or STOPPED state from being overwritten.
    if (!ended) {
      state = State.PAUSED;
    }
  }

  private synchronized Optional<BlockRanges.Gap> claimRange() {
    if (ended) {
      return Optional.empty();
    }
    // The object lock serializes this with store and release; the size comes from the average body
    // size.
    final Optional<BlockRanges.Gap> range = ranges.claim(floor(), rangeBlocks());
    // The state switches to running only when a range is actually claimed.
    range.ifPresent(gap -> state = State.RUNNING);
    return range;
  }

  private synchronized void release(final BlockRanges.Gap range) {
    ranges.release(range);
  }

  private void updateAverages(final List<SyncBlockWithReceipts> blocks) {
    final double bodies = (double) bodyBytes(blocks) / blocks.size();
    final double receipts = (double) receiptBytes(blocks) / blocks.size();
    synchronized (averages) {
      // This is an exponential average weighting the new batch at 0.2: an average of 64 KiB and a
      // batch of 14 KiB per block give 54 KiB.
      averageBodyBytes = 0.8 * averageBodyBytes + 0.2 * bodies;
      averageReceiptBytes = 0.8 * averageReceiptBytes + 0.2 * receipts;
    }
  }

  private static long bodyBytes(final List<SyncBlockWithReceipts> blocks) {
    // A body's size is the size of its RLP encoding.
    return blocks.stream().mapToLong(block -> block.getBlock().getBody().getRlp().size()).sum();
  }

  private static long receiptBytes(final List<SyncBlockWithReceipts> blocks) {
    return blocks.stream()
        .flatMap(block -> block.getReceipts().stream())
        .mapToLong(receipt -> receipt.getRlpBytes().size())
        .sum();
  }

  private int rangeBlocks() {
    synchronized (averages) {
      // With a 16 KiB average, 2 MiB / 16 KiB = 128 blocks; with 1 MiB it gives 2, which is raised
      // to 8.
      return (int)
          Math.clamp(
              RESPONSE_BYTES / averageBodyBytes, MIN_RANGE_BLOCKS, settings.maxRangeBlocks());
    }
  }

  private int receiptBlocks() {
    synchronized (averages) {
      // When no receipt has been seen yet, the largest group is asked for.
      if (averageReceiptBytes == 0) {
        // No receipt seen yet; ask for the largest group allowed and tighten from there.
        return settings.maxRangeBlocks();
      }
      // A 1 MiB average gives 2 blocks per group; a 4 MiB average gives 0.5, which is raised to 1.
      return (int)
          Math.clamp(RESPONSE_BYTES / averageReceiptBytes, 1, settings.maxRangeBlocks());
    }
  }

  private synchronized void store(
      final BlockRanges.Gap range, final List<SyncBlockWithReceipts> blocks) {
    // Nothing is written after end, so the final record taken in end stays the lowest stored
    // block.
    if (ended) {
      return;
    }
    // Blocks below the current floor are no longer needed and are not stored.
    final long floor = floor();
    // Blocks are in ascending order, so the filter keeps the upper part: for a range from 100 to
    // 131 with the floor at 110, it keeps 110 to 131.
    final List<SyncBlockWithReceipts> kept =
        blocks.stream().filter(block -> block.getNumber() >= floor).toList();
    // A range that fails the canonical check is dropped unwritten, and step then releases it.
    if (kept.isEmpty() || !canonical(kept)) {
      return;
    }
    blockchain.unsafeStoreSyncBodiesAndReceipts(kept, settings.indexTransactions());
    // Only the kept part is marked stored, from its first block up to the top of the range.
    ranges.store(kept.getFirst().getNumber(), range.to());
    final long bytes = bodyBytes(kept) + receiptBytes(kept);
    blocksStored.addAndGet(kept.size());
    bytesStored.addAndGet(bytes);
    bytesSinceRecord += bytes;
    // With the default settings, the lowest block is written after every 64 MiB stored.
    if (bytesSinceRecord >= settings.recordBytes()) {
      recordLowest();
    }
  }

  // Runs under the object lock, so the records are written in order and only ever move down.
  private synchronized void recordLowest() {
    final long lowest = ranges.lowest();
    // The write is skipped unless the block is lower than the last one recorded.
    if (lowest < recordedLowest) {
      blockchain.unsafeSetBodiesFrom(lowest);
      recordedLowest = lowest;
      bytesSinceRecord = 0;
    }
  }

  private void finish() {
    end(null);
  }

  private void end(final Exception error) {
    Exception failure = error;
    final ExecutorService running;
    synchronized (this) {
      // Only the first caller gets past here; later calls return without touching done.
      if (ended) {
        return;
      }
      ended = true;
      running = workers;
      // Record the lowest stored block before ending, retrying the write.
      try {
        // This records the final lowest block, retried with pause; the lock is reentrant, so
        // recordLowest can take it again.
        WriteRetry.run(this::recordLowest, pause);
      } catch (final RuntimeException e) {
        LOG.warn("SNAP2 {} could not record the blocks it stored", settings.label(), e);
        // A failed final record makes an otherwise normal end fail with that error.
        if (failure == null) {
          failure = e;
        }
      }
      state = failure == null ? State.DONE : State.STOPPED;
    }
    if (running != null) {
      // shutdown does not interrupt; workers leave their loop once they see ended.
      running.shutdown();
    }
    if (failure != null) {
      done.completeExceptionally(failure);
      return;
    }
    // The completion line is logged only when something was stored.
    if (blocksStored.get() > 0) {
      LOG.info(
          "SNAP2 {} complete in {} | {} blocks, down to {}",
          settings.label(),
          ProgressFormat.duration(Duration.between(started, Instant.now())),
          ProgressFormat.compact(blocksStored.get()),
          ProgressFormat.block(lowestStored()));
    }
    done.complete(null);
  }

  private List<BlockHeader> headers(final BlockRanges.Gap range) throws MissingHeaderException {
    // The range is inclusive at both ends, so from 100 to 131 holds 32 headers.
    final List<BlockHeader> headers = new ArrayList<>((int) (range.to() - range.from() + 1));
    for (long number = range.from(); number <= range.to(); number++) {
      final Optional<BlockHeader> header = blockchain.getBlockHeader(number);
      if (header.isEmpty()) {
        // One missing header stops the whole back-fill instead of being retried.
        throw new MissingHeaderException(number);
      }
      headers.add(header.get());
    }
    return headers;
  }

  private List<SyncBlock> bodies(final List<BlockHeader> headers) throws InterruptedException {
    final List<SyncBlock> blocks = new ArrayList<>(headers.size());
    while (blocks.size() < headers.size()) {
      // This is a fixed snapshot of the headers still missing a body; the request names the last
      // of them as its highest block.
      final List<BlockHeader> remaining =
          List.copyOf(headers.subList(blocks.size(), headers.size()));
      // A peer may answer with only a prefix; ask again for the rest.
      blocks.addAll(
          send(
              "bodies",
              remaining.getLast().getNumber(),
              () -> new GetSyncBlockBodiesFromPeerTask(remaining, protocolSchedule)));
    }
    return blocks;
  }

  private List<SyncBlockWithReceipts> receipts(final List<SyncBlock> blocks)
      throws InterruptedException {
    final Map<Hash, List<SyncTransactionReceipt>> receipts = new HashMap<>();
    final List<SyncBlock> needed = new ArrayList<>();
    for (final SyncBlock block : blocks) {
      // A block whose receipts root is the empty trie hash has no receipts, so it gets an empty
      // list and no request.
      if (block.getHeader().getReceiptsRoot().equals(Hash.EMPTY_TRIE_HASH)) {
        // Empty receipts root: nothing to download.
        receipts.put(block.getHash(), List.of());
        continue;
      }
      needed.add(block);
    }
    // Groups are sized from the average receipt size; a partly answered block is continued from
    // the receipts already received for it.
    for (final List<SyncBlock> group : Lists.partition(needed, receiptBlocks())) {
      List<SyncBlock> remaining = group;
      List<SyncTransactionReceipt> partial = List.of();
      while (!remaining.isEmpty()) {
        final GetSyncReceiptsFromPeerTask.Request request =
            new GetSyncReceiptsFromPeerTask.Request(List.copyOf(remaining), partial);
        final GetSyncReceiptsFromPeerTask.Response response =
            send(
                "receipts",
                remaining.getLast().getHeader().getNumber(),
                () -> new GetSyncReceiptsFromPeerTask(request, protocolSchedule, receiptEncoder));
        response.completeReceiptsByBlock().forEach((block, blockReceipts) -> receipts.put(block.getHash(), blockReceipts));
        // The remaining list advances past fully answered blocks; a block that was cut off is
        // asked for again with its partial receipts.
        remaining = remaining.subList(response.completeCount(), remaining.size());
        partial = response.lastBlockPartialReceipts();
      }
    }
    // Every block has an entry by now, either empty or fetched, and the order of bodies is kept.
    return blocks.stream()
        .map(block -> new SyncBlockWithReceipts(block, receipts.get(block.getHash())))
        .toList();
  }

  private <T> T send(
      final String name, final long highestBlock, final Supplier<PeerTask<T>> task)
      throws InterruptedException {
    // After end, this fails fast with a cancellation, which step catches as a RuntimeException.
    if (ended) {
      throw cancellation();
    }
    final CompletableFuture<RequestSender.Response<T>> answer =
        sender.submitWithRetries(
            new PeerTaskRequest(task, SyncRequest.Priority.BODIES, name, highestBlock));
    try {
      return answer.get().value();
    } catch (final InterruptedException e) {
      // The answer is cancelled without interrupting its work, and the rethrow ends this worker's
      // run.
      answer.cancel(false);
      throw e;
    } catch (final ExecutionException e) {
      // The cause is wrapped unchecked so step can retry it, or end the run on a storage error
      // that cannot be retried.
      throw new CompletionException(e.getCause());
    }
  }

  private static CancellationException cancellation() {
    return new CancellationException("body download stopped");
  }

  private boolean canonical(final List<SyncBlockWithReceipts> blocks) {
    for (int i = 1; i < blocks.size(); i++) {
      // Each block's parent hash must equal the previous block's hash.
      if (!blocks.get(i).getHeader().getParentHash().equals(blocks.get(i - 1).getHash())) {
        return false;
      }
    }
    // With every link checked, matching the chain's hash at both ends anchors the whole list.
    return canonical(blocks.getFirst().getHeader()) && canonical(blocks.getLast().getHeader());
  }

  private boolean canonical(final BlockHeader header) {
    return blockchain
        .getBlockHashByNumber(header.getNumber())
        .map(header.getHash()::equals)
        .orElse(false);
  }

  private void maybeLog() {
    final long now = System.nanoTime();
    final long last = lastLogNanos.get();
    if (now - last < LOG_INTERVAL.toNanos()) {
      return;
    }
    // A lost compare-and-set means another worker is logging this interval.
    if (!lastLogNanos.compareAndSet(last, now)) {
      return;
    }
    // For example, 120 MiB stored over 60 seconds shows as 2 MiB/s.
    final double seconds = (now - last) / 1e9;
    final long bytes = bytesStored.get();
    final long lowest = lowestStored();
    final long floor = floor();
    // downloaded counts from the starting block, and the percentage uses initialLowest minus the
    // floor as its whole.
    final long downloaded = initialLowest - lowest;
    final String doing = state == State.PAUSED ? "paused, node behind the head" : state.label();
    final StringBuilder line =
        new StringBuilder("SNAP2 bodies ")
            .append(ProgressFormat.percent(downloaded, initialLowest - floor));
    ProgressFormat.eta(downloaded, lowest - floor, Duration.between(started, Instant.now()))
        .ifPresent(left -> line.append(" | ETA ").append(left));
    line.append(" | ")
        .append(settings.label())
        .append(' ')
        .append(ProgressFormat.mibPerSecond((bytes - loggedBytes) / seconds))
        .append(" | ")
        .append(doing);
    LOG.info("{}", line);
    loggedBytes = bytes;
  }

  private void registerMetrics(final MetricsSystem metricsSystem) {
    final BesuMetricCategory category = BesuMetricCategory.SYNCHRONIZER;
    metricsSystem.createLongGauge(
        category,
        "snap2_backfill_lowest_block",
        "Lowest block whose body and receipts the SNAP2 back-fill stored, with every block above it",
        this::lowestStored);
    metricsSystem.createLongGauge(
        category,
        "snap2_backfill_blocks_remaining",
        "Blocks whose body and receipts the SNAP2 back-fill still has to store",
        this::blocksRemaining);
    metricsSystem.createCounter(
        category,
        "snap2_backfill_bytes_total",
        "Bytes of bodies and receipts the SNAP2 back-fill stored",
        bytesStored::get);
    final LabelledSuppliedMetric states =
        metricsSystem.createLabelledSuppliedGauge(
            category,
            "snap2_backfill_state",
            "State of the SNAP2 back-fill, 1 for the current one",
            "state");
    for (final State value : State.values()) {
      // Each state gets a labelled series that reads 1.0 only while it is the current state.
      states.labels(() -> state == value ? 1.0 : 0.0, value.label());
    }
  }

  /**
   * Raised when a block in a claimed range has no stored header; the back-fill stops instead of
   * retrying it.
   */
  private static final class MissingHeaderException extends Exception {
    private MissingHeaderException(final long number) {
      // The message names the block whose header is missing.
      super("no header stored for block " + number + ", its body cannot be back-filled");
    }
  }
}
