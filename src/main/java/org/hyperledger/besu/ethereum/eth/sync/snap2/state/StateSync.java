package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.eth.sync.StorageExceptionManager;
import org.hyperledger.besu.ethereum.eth.sync.snap2.ProgressFormat;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestFailedException;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.trie.StorageTrieUpdater;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.plugin.services.exception.StorageException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the state of one pivot over snap: the account ranges, the storage ranges and the
 * bytecodes.
 *
 * <p>The bookkeeping lives on a single loop thread. Answers are persisted on a separate pool under
 * a read lock, and moving the pivot takes the write lock, so no answer is written while the pivot
 * moves.
 */
public final class StateSync {
  private static final Logger LOG = LoggerFactory.getLogger(StateSync.class);

  /** Response size asked for when refreshing a single account. */
  private static final int SINGLE_ACCOUNT_BYTES = 4096;

  /** Epoch of requests that do not depend on the pivot, such as bytecodes. */
  private static final int NO_EPOCH = -1;

  /** Estimated size of one storage slot in a response. */
  private static final int BYTES_PER_SLOT = 64;

  private final SyncStateStorage storage;
  private final RequestSender scheduler;
  private final Settings settings;
  private final StateCoverage coverage = new StateCoverage();
  private final StateWriter writer;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final ScheduledExecutorService loop;
  private final ExecutorService persister;
  private final LongSupplier nanoTime;

  private final CompletableFuture<Void> completion = new CompletableFuture<>();
  private final Set<CompletableFuture<?>> submitted = ConcurrentHashMap.newKeySet();

  /**
   * Volatile because the getters and persister threads read these off the loop thread.
   */
  private volatile Pivot pivot;
  private volatile Instant started = Instant.now();
  private volatile int staleEpoch = NO_EPOCH;
  private volatile boolean stopped;
  private volatile boolean paused;
  private volatile Set<EthPeer> excluded = Set.of();

  /**
   * Fields from here on are touched only on the loop thread and need no lock.
   */
  private final List<RangeTask> accountTasks = new ArrayList<>();
  private int firstAccountTask;
  private final LinkedHashSet<StorageTask> storageQueue = new LinkedHashSet<>();
  private final LinkedHashSet<StorageTask> refreshQueue = new LinkedHashSet<>();
  private final Set<StorageTask> chunked = new LinkedHashSet<>();
  private final CodeQueue codeQueue;
  private final StateServers servers = new StateServers();
  private final EmptyAnswers emptyAnswers = new EmptyAnswers();
  private boolean waitingForPeers;
  private boolean waitingForStatePeers;

  private int accountsInFlight;
  private int storageInFlight;
  private int codesRequestsInFlight;
  private int refreshesInFlight;

  /**
   * The download limits: how many ranges the accounts are cut into, the response size to ask for,
   * the storage batch size, the most chunks a storage trie is split into, and the bytecode batch
   * size.
   */
  public record Settings(
      int accountChunks,
      int responseBytes,
      int storageBatchSize,
      int maxStorageChunks,
      int codeBatchSize) {
    public Settings {
      Preconditions.checkArgument(accountChunks > 0, "accountChunks must be positive");
      Preconditions.checkArgument(responseBytes > 0, "responseBytes must be positive");
      Preconditions.checkArgument(storageBatchSize > 0, "storageBatchSize must be positive");
      Preconditions.checkArgument(maxStorageChunks > 0, "maxStorageChunks must be positive");
      Preconditions.checkArgument(codeBatchSize > 0, "codeBatchSize must be positive");
    }
  }

  /** Builds the storage tries. */
  private final StorageTrieUpdater trieUpdater;

  public StateSync(
      final SyncStateStorage storage,
      final RequestSender scheduler,
      final Settings settings,
      final int workerThreads,
      final int trieBuildThreads) {
    // The persister pool gets at least two threads; trieBuildThreads of 10 gives 2 updater
    // threads, 2 gives 1 and 32 gives 4.
    this(
        storage,
        scheduler,
        settings,
        Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("snap2-state").daemon().factory()),
        Executors.newFixedThreadPool(
            Math.max(2, workerThreads),
            Thread.ofPlatform().name("snap2-persist-", 0).daemon().factory()),
        System::nanoTime,
        // A quarter of the trie build threads, between one and four.
        (withoutMoves, trieLeft) ->
            new StorageTrieUpdater(
                storage,
                withoutMoves,
                trieLeft,
                Math.max(1, Math.min(4, trieBuildThreads / 4))));
  }

  @VisibleForTesting
  StateSync(
      final SyncStateStorage storage,
      final RequestSender scheduler,
      final Settings settings,
      final ScheduledExecutorService loop,
      final ExecutorService persister,
      final LongSupplier nanoTime,
      final BiFunction<Predicate<Runnable>, Predicate<Bytes32>, StorageTrieUpdater> newTrieUpdater) {
    this.storage = storage;
    this.scheduler = scheduler;
    this.settings = settings;
    this.loop = loop;
    this.persister = persister;
    this.nanoTime = nanoTime;
    this.writer = new StateWriter(storage, coverage);
    this.codeQueue = new CodeQueue(storage);
    // The trie updater writes through withoutMoves, so its writes also block pivot moves.
    this.trieUpdater = newTrieUpdater.apply(this::withoutMoves, writer::isTrieLeft);
  }

  /**
   * Starts the download at the given pivot; the returned future completes once the state is
   * downloaded.
   */
  public CompletableFuture<Void> start(final BlockHeader pivotHeader) {
    // Before start, a stop has already completed this future exceptionally, so returning it
    // reports the stop.
    Preconditions.checkState(pivot == null, "the state download starts once");
    if (stopped) {
      return completion;
    }
    // Epochs start at 0 and only grow, so NO_EPOCH never matches a pivot.
    this.pivot = new Pivot(0, pivotHeader);
    this.started = Instant.now();
    // Account tasks are built on the loop thread because only the loop touches them.
    execute(
        () -> {
          RangeManager.generateAllRanges(settings.accountChunks())
              .forEach((from, to) -> accountTasks.add(new RangeTask(from, to)));
          LOG.info(
              "SNAP2 state download started at {} | {} account ranges",
              ProgressFormat.block(pivotHeader.getNumber()),
              ProgressFormat.count(accountTasks.size()));
          dispatch();
        });
    try {
      // The periodic run clears the waiting flags, so requests are tried again every 500 ms after
      // peers ran out.
      loop.scheduleWithFixedDelay(
          this::dispatchPeriodically, 500, 500, TimeUnit.MILLISECONDS);
    } catch (final RejectedExecutionException e) {
      LOG.trace("State loop rejected the periodic dispatch", e);
    }
    return completion;
  }

  /**
   * Applies the diff and moves the download to the new pivot, under the write lock (see {@link
   * StateDiffApplier}). A failure stops the download.
   */
  public CompletableFuture<StateDiffApplier.Outcome> moveTo(
      final BlockHeader newPivot, final StateDiff diff) {
    Preconditions.checkState(pivot != null, "the state download moves once started");
    // This runs on the scheduler's workers, off the loop thread, so the loop keeps running while
    // the write lock waits for ongoing writes to finish.
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            return exclusively(
                () -> {
                  final var outcome =
                      StateDiffApplier.apply(diff, storage, coverage, trieUpdater::changed);
                  switchPivot(newPivot);
                  return outcome;
                });
          } catch (final Throwable e) {
            // A move attempted after stop also lands here, since exclusively throws, and the
            // future completes exceptionally.
            stop(e);
            throw e;
          } finally {
            // Dispatch runs even after a failure; dispatch returns early once the download
            // stopped.
            execute(this::dispatch);
          }
        },
        scheduler.workers());
  }

  /** Stops sending state requests; bytecode requests still go out. */
  public void pause() {
    paused = true;
  }

  /** Picks the download back up. */
  public void resume() {
    paused = false;
    // Dispatches at once instead of waiting for the next periodic run.
    execute(this::dispatch);
  }

  /** Lets the storage trie updater finish the tries still pending. */
  public void finishStorageTries() {
    trieUpdater.finish();
  }

  /** Stops the download and completes the future returned by {@link #start} exceptionally. */
  public void stop() {
    stop(new CancellationException("state download stopped"));
  }

  public Pivot pivot() {
    return pivot;
  }

  /**
   * Whether peers stopped serving the state of the current pivot. The pivot has to move for the
   * download to continue.
   */
  public boolean isPivotStale() {
    // Comparing with the current epoch means a move clears the stale state without resetting
    // staleEpoch.
    final var current = pivot;
    return current != null && staleEpoch == current.epoch();
  }

  public Duration elapsed() {
    return Duration.between(started, Instant.now());
  }

  /** Progress for the sync status. */
  public double accountCoverage() {
    return coverage.accounts().coverage();
  }

  public int pendingStorageCount() {
    return coverage.pendingStorageCount();
  }

  /** How many peers the download currently leaves out for lack of state. */
  public int peersWithoutState() {
    return excluded.size();
  }

  public long downloadedAccounts() {
    return writer.accountsWritten();
  }

  public long downloadedSlots() {
    return writer.slotsWritten();
  }

  public long downloadedCodes() {
    return writer.codesWritten();
  }

  /** The storage tries the writer built during the download. */
  public long storageTriesBuilt() {
    return writer.storageTriesWritten();
  }

  /** The slots in the storage tries the writer built. */
  public long storageTrieSlots() {
    return writer.storageTrieSlots();
  }

  /** The storage tries left to the final build. */
  public long storageTriesLeft() {
    return writer.storageTriesLeft();
  }

  /** Whether the storage trie of the account is left to the final build. */
  public boolean storageTrieLeft(final Bytes32 accountHash) {
    return writer.isTrieLeft(accountHash);
  }

  /** The storage tries the storage updater built. */
  public long storageTriesUpdated() {
    return trieUpdater.updated();
  }

  /** The storage tries still waiting for the storage updater. */
  public int storageTrieUpdatesPending() {
    return trieUpdater.pendingStorages();
  }

  /** The slots still waiting for the storage updater. */
  public long storageTrieUpdateSlotsPending() {
    return trieUpdater.pendingSlots();
  }

  /**
   * Runs the write under the read lock, or returns null if the download stopped or the pivot
   * moved since the request was sent.
   */
  private <T> T atPivot(final int epoch, final Supplier<T> write) {
    lock.readLock().lock();
    try {
      // The pivot cannot change while the read lock is held, so a write that passes the epoch
      // check finishes against that same pivot. A null result tells the bookkeeping that nothing
      // was written.
      return !stopped && pivot.epoch() == epoch ? write.get() : null;
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Runs the action under the read lock, so the pivot cannot move meanwhile. Returns false without
   * running it once the download stopped.
   */
  private boolean withoutMoves(final Runnable action) {
    lock.readLock().lock();
    try {
      if (stopped) {
        return false;
      }
      action.run();
      return true;
    } finally {
      lock.readLock().unlock();
    }
  }

  /** Runs the write under the write lock, failing once the download stopped. */
  private <T> T exclusively(final Supplier<T> write) {
    lock.writeLock().lock();
    try {
      if (stopped) {
        throw new IllegalStateException("state download stopped");
      }
      return write.get();
    } finally {
      lock.writeLock().unlock();
    }
  }

  /** Moves the download to the new pivot. This runs under the write lock. */
  private void switchPivot(final BlockHeader newPivot) {
    // Each move bumps the epoch, so answers to requests sent at the old pivot fail the check in
    // atPivot and are dropped; bookkeeping then sees null and the same ranges are asked again at
    // the new pivot.
    pivot = new Pivot(pivot.epoch() + 1, newPivot);
    // Empty answers counted at the old pivot no longer count.
    execute(emptyAnswers::clear);
  }

  private void stop(final Throwable cause) {
    // Taking the write lock waits for every write running under the read lock. Once it is
    // released, no write is in progress, and atPivot and withoutMoves refuse any later one.
    lock.writeLock().lock();
    try {
      stopped = true;
    } finally {
      lock.writeLock().unlock();
    }
    loop.shutdown();
    persister.shutdown();
    // Cancelled without interrupting, after both executors refuse new tasks.
    submitted.forEach(request -> request.cancel(false));
    trieUpdater.stop();
    // Has no effect if the download already failed.
    completion.completeExceptionally(cause);
  }

  private void execute(final Runnable task) {
    try {
      loop.execute(() -> runGuarded(task));
    } catch (final RejectedExecutionException e) {
      // The download is stopping.
      LOG.trace("State loop rejected a task", e);
    }
  }

  private void dispatchPeriodically() {
    runGuarded(
        () -> {
          waitingForPeers = false;
          waitingForStatePeers = false;
          dispatch();
        });
  }

  /**
   * Any throwable fails the download instead of escaping the executor; an exception escaping a
   * scheduleWithFixedDelay task would cancel every later periodic run.
   */
  private void runGuarded(final Runnable task) {
    try {
      task.run();
    } catch (final Throwable e) {
      completion.completeExceptionally(e);
    }
  }

  private int inFlight() {
    return accountsInFlight + storageInFlight + codesRequestsInFlight + refreshesInFlight;
  }

  /** If there is data to fetch, the new requests will be sent; if there is no more data, the download will be finished. */
  private void dispatch() {
    if (stopped || completion.isDone()) {
      return;
    }
    if (!waitingForPeers) {
      lock.readLock().lock();
      try {
        // Checked again under the lock because stop may have run since the first check. Holding
        // the read lock keeps every request of this round at the same pivot.
        if (!stopped) {
          sendRequests();
        }
      } finally {
        lock.readLock().unlock();
      }
    }
    // Completion is checked even while waiting for peers, since the last answers may have just
    // arrived.
    if (isDownloaded()) {
      complete();
    }
  }

  /**
   * Fills the request capacity. While the pivot is usable: refreshes first, then account ranges
   * up to a share, a few bytecode batches, storage chunks, storage batches and refreshes again.
   * Bytecodes take what is left in any case, since they do not depend on the pivot.
   */
  private void sendRequests() {
    // Recomputed every round, so peers come back once their exclusion runs out.
    excluded = servers.excluded(nanoTime.getAsLong());
    final var current = pivot;
    // Keep a quarter more requests than the peers can take at once.
    final int capacity = Math.max(1, scheduler.capacity(SyncRequest.Protocol.SNAP));
    final int target = capacity + capacity / 4;
    // A stale pivot, a pause or no peer holding the state leaves only bytecodes, which may then
    // use the whole target.
    if (isPivotStale() || paused || waitingForStatePeers) {
      sendCodes(target, target);
      return;
    }
    sendRefreshes(current, target);
    sendAccountRanges(current, target);
    // Example: target 10 allows one bytecode request here; the rest come after the storage
    // requests.
    sendCodes(target, Math.max(1, target / 8));
    sendChunks(current, target);
    sendStorageBatches(current, target);
    // Picks up the refreshes that sendChunks and takeStorageBatch queued in this round.
    sendRefreshes(current, target);
    sendCodes(target, target);
  }

  private void sendRefreshes(final Pivot current, final int target) {
    // Tasks are removed whether or not a refresh is sent; tasks no longer pending or already
    // refreshing are dropped.
    while (inFlight() < target && !refreshQueue.isEmpty()) {
      final StorageTask task = refreshQueue.removeFirst();
      if (coverage.isPending(task) && !task.refreshing) {
        sendRefresh(task, current);
      }
    }
  }

  private void sendAccountRanges(final Pivot current, final int target) {
    final boolean backlogged = coverage.pendingStorageCount() > 50_000 || codeQueue.size() > 50_000;
    // a third of the capacity, none while storage or bytecodes are backlogged
    final int share = backlogged ? 0 : Math.max(1, target / 3);
    // Tasks never go back to not done, so the cursor only advances and the scan skips the finished
    // prefix.
    while (firstAccountTask < accountTasks.size() && accountTasks.get(firstAccountTask).done) {
      firstAccountTask++;
    }
    for (int i = firstAccountTask;
        i < accountTasks.size() && inFlight() < target && accountsInFlight < share;
        i++) {
      final RangeTask task = accountTasks.get(i);
      if (!task.done && !task.inFlight) {
        sendAccounts(task, current);
      }
    }
  }

  private void sendCodes(final int target, final int share) {
    while (inFlight() < target && codesRequestsInFlight < share && !codeQueue.isEmpty()) {
      final List<Bytes32> batch = codeQueue.take(settings.codeBatchSize());
      if (!batch.isEmpty()) {
        sendCodeBatch(batch);
      }
    }
  }

  private void sendChunks(final Pivot current, final int target) {
    final var tasks = chunked.iterator();
    while (tasks.hasNext() && inFlight() < target) {
      final StorageTask task = tasks.next();
      if (!coverage.isPending(task)) {
        tasks.remove();
        continue;
      }
      // The refresh waits until no request for this task is in flight, so every outstanding chunk
      // answer has come back before the root is refreshed.
      if (task.isRootStale()) {
        if (task.inFlight == 0) {
          requestRefresh(task);
        }
        continue;
      }
      if (!task.refreshing) {
        for (int i = 0; i < task.chunks.size() && inFlight() < target; i++) {
          final RangeTask chunk = task.chunks.get(i);
          if (!chunk.done && !chunk.inFlight) {
            sendStorageChunk(task, chunk, current);
          }
        }
      }
    }
  }

  private void sendStorageBatches(final Pivot current, final int target) {
    while (inFlight() < target && !storageQueue.isEmpty()) {
      final List<StorageTask> batch = takeStorageBatch();
      if (!batch.isEmpty()) {
        sendStorageBatch(batch, current);
      }
    }
  }

  private List<StorageTask> takeStorageBatch() {
    final List<StorageTask> batch = new ArrayList<>();
    // Non-pending tasks are dropped and tasks with a stale root go to the refresh queue, so a
    // batch can be smaller than storageBatchSize or empty.
    while (batch.size() < settings.storageBatchSize() && !storageQueue.isEmpty()) {
      final StorageTask task = storageQueue.removeFirst();
      if (coverage.isPending(task)) {
        if (task.isRootStale()) {
          requestRefresh(task);
        } else {
          batch.add(task);
        }
      }
    }
    return batch;
  }

  /**
   * The set ignores a task already queued and keeps queue order.
   */
  private void queueStorage(final StorageTask task) {
    storageQueue.add(task);
  }

  private void requestRefresh(final StorageTask task) {
    if (!task.refreshing) {
      refreshQueue.add(task);
    }
  }

  private void sendAccounts(final RangeTask task, final Pivot current) {
    // The flag keeps the same range from being asked twice at once.
    task.inFlight = true;
    accountsInFlight++;
    final var request =
        new AccountRangeRequest(
            current, task.next, task.limit, settings.responseBytes(), "account_range");
    send(
        request,
        current.epoch(),
        result -> atPivot(current.epoch(), () -> writer.accounts(request, result)),
        written -> {
          task.inFlight = false;
          accountsInFlight--;
          // Null means nothing was written (failure, moved pivot, stop or retryable storage
          // error), so task.next is unchanged and the range is asked again.
          if (written != null) {
            if (written.done()) {
              task.done = true;
            } else {
              // KeyRangeSet.next is empty only past the last key; orElseThrow fails the download
              // through runGuarded if an answer that is not done ends there.
              task.next = KeyRangeSet.next(written.end()).orElseThrow();
            }
            written.storageTasks().forEach(this::queueStorage);
            written.codeHashes().forEach(codeQueue::add);
          }
        });
  }

  private void sendStorageBatch(final List<StorageTask> batch, final Pivot current) {
    // The per-task counter lets sendChunks tell when no request for the task is outstanding.
    batch.forEach(task -> task.inFlight++);
    final var request =
        new StorageRangesRequest(
            current,
            batch,
            RangeManager.MIN_RANGE,
            RangeManager.MAX_RANGE,
            settings.responseBytes(),
            "storage_ranges");
    sendStorage(request, written -> afterBatch(request, written));
  }

  private void sendStorageChunk(
      final StorageTask task, final RangeTask chunk, final Pivot current) {
    task.inFlight++;
    chunk.inFlight = true;
    final var request =
        new StorageRangesRequest(
            current,
            List.of(task),
            chunk.next,
            chunk.limit,
            settings.responseBytes(),
            "storage_chunk");
    sendStorage(request, written -> afterChunk(chunk, written));
  }

  private void sendStorage(
      final StorageRangesRequest request, final Consumer<StateWriter.StorageWritten> after) {
    storageInFlight++;
    send(
        request,
        request.pivot.epoch(),
        result -> atPivot(request.pivot.epoch(), () -> writer.storages(request, result)),
        written -> {
          storageInFlight--;
          // Counters drop before the follow-up runs, so it sees the task with no request
          // outstanding.
          request.tasks.forEach(task -> task.inFlight--);
          after.accept(written);
        });
  }

  private void afterBatch(
      final StorageRangesRequest request, final StateWriter.StorageWritten written) {
    // Tasks are served in order; a null answer counts as zero served, so every pending task is
    // queued again.
    final int served = written == null ? 0 : written.served();
    for (int i = 0; i < request.tasks.size(); i++) {
      final StorageTask task = request.tasks.get(i);
      if (!coverage.isPending(task)) {
        continue;
      }
      if (i >= served) {
        queueStorage(task); // the answer did not get to it
      } else if (i == served - 1 && !written.lastComplete()) {
        splitIntoChunks(task, written.lastSlot(), written.lastReturned());
      }
    }
  }

  private void afterChunk(final RangeTask chunk, final StateWriter.StorageWritten written) {
    chunk.inFlight = false;
    if (written == null) {
      return; // nothing was written: the chunk is asked again
    }
    if (written.lastComplete()) {
      chunk.done = true;
    } else {
      chunk.next = KeyRangeSet.next(written.lastSlot()).orElseThrow();
    }
  }

  /**
   * Cuts the rest of a storage range that one answer could not hold into chunks requested in
   * parallel, sized from the slot density seen so far.
   */
  private void splitIntoChunks(
      final StorageTask task, final Bytes32 lastSlot, final int returned) {
    // Worked example: if lastSlot covers 0.25 of the key space after 1000 slots returned, about
    // 1000 * 0.75 / 0.25 = 3000 slots remain. At 64 bytes each and a 64000-byte response that is 3
    // requests, so ceil(3 / 4) = 1 chunk; 400 requests would give 100 chunks, capped at
    // maxStorageChunks.
    final Bytes32 start = KeyRangeSet.next(lastSlot).orElseThrow();
    final double covered = KeyRangeSet.fraction(RangeManager.MIN_RANGE, lastSlot);
    final double remainingSlots = returned * (1 - covered) / covered;
    final double requests = remainingSlots * BYTES_PER_SLOT / settings.responseBytes();
    // about four requests per chunk
    final int parts = (int) Math.clamp(Math.ceil(requests / 4), 1, settings.maxStorageChunks());
    RangeManager.generateRanges(start, RangeManager.MAX_RANGE, parts)
        .forEach((from, to) -> task.chunks.add(new RangeTask(from, to)));
    chunked.add(task);
  }

  /** Asks for the account again to learn its current storage root. */
  private void sendRefresh(final StorageTask task, final Pivot current) {
    task.refreshing = true;
    refreshesInFlight++;
    final var request =
        new AccountRangeRequest(
            current, task.accountHash(), task.accountHash(), SINGLE_ACCOUNT_BYTES, "account_refresh");
    send(
        request,
        current.epoch(),
        result -> atPivot(current.epoch(), () -> writer.refresh(task, result)),
        unused -> {
          task.refreshing = false;
          refreshesInFlight--;
          if (coverage.isPending(task) && task.chunks.isEmpty()) {
            queueStorage(task);
          }
        });
  }

  private void sendCodeBatch(final List<Bytes32> batch) {
    codesRequestsInFlight++;
    send(
        new ByteCodesRequest(batch, settings.responseBytes()),
        NO_EPOCH,
        this::writeCodes,
        stored -> {
          codesRequestsInFlight--;
          codeQueue.answered(batch, stored == null ? Set.of() : stored);
        });
  }

  private Set<Bytes32> writeCodes(final Map<Bytes32, Bytes> codes) {
    // Nothing is reported stored once the download stopped.
    return withoutMoves(() -> writer.codes(codes)) ? Set.copyOf(codes.keySet()) : Set.of();
  }

  private <T, R> void send(
      final SyncRequest<T> request,
      final int epoch,
      final Function<T, R> write,
      final Consumer<R> bookkeeping) {
    final CompletableFuture<RequestSender.Response<T>> sent =
        scheduler.submit(request, epoch == NO_EPOCH ? Set.of() : excluded);
    // Tracked so stop can cancel the requests still waiting.
    submitted.add(sent);
    // The write runs on the persister pool, and the bookkeeping is posted to the loop afterwards,
    // so loop-owned fields are only changed once the answer has been persisted or dropped.
    sent.whenCompleteAsync(
        (response, error) -> {
          submitted.remove(sent);
          final EthPeer peer = error == null ? response.peer() : null;
          final R written =
              error == null ? writeSafely(() -> write.apply(response.value()), request) : null;
          execute(
              () -> {
                if (error != null) {
                  onFailure(error, epoch);
                } else if (epoch != NO_EPOCH) {
                  onServed(peer, epoch);
                }
                bookkeeping.accept(written);
                dispatch();
              });
        },
        persister);
  }

  private <R> R writeSafely(final Supplier<R> write, final SyncRequest<?> request) {
    try {
      return write.get();
    } catch (final Throwable e) {
      // A retryable storage error returns null, so the request is asked again; any other throwable
      // fails the download.
      if (e instanceof final StorageException failure
          && StorageExceptionManager.canRetryOnError(failure)) {
        LOG.debug("Failed to persist {}, asking it again: {}", request.name(), e.getMessage());
      } else {
        completion.completeExceptionally(e);
      }
      return null;
    }
  }

  private void onServed(final EthPeer peer, final int epoch) {
    servers.served(peer, epoch);
    // Only a peer serving the current pivot clears the count; answers served at an older pivot
    // leave it alone.
    if (epoch == pivot.epoch()) {
      // A peer still serves the current pivot: forget the empty answers.
      emptyAnswers.clear();
    }
  }

  private void onFailure(final Throwable error, final int epoch) {
    final Optional<RequestFailedException> failure = RequestFailedException.from(error);
    if (failure.isEmpty()) {
      completion.completeExceptionally(error);
      return;
    }
    LOG.trace("State request failed: {}", failure.get().getMessage());
    final var reason = failure.get().reason();
    if (reason == RequestFailedException.Reason.STOPPED) {
      completion.completeExceptionally(failure.get());
    } else if (reason == RequestFailedException.Reason.NO_PEER) {
      if (epoch == NO_EPOCH) {
        waitingForPeers = true; // the download has no peers connected at all
      } else {
        waitingForStatePeers = true; // there are peers, but none with this state
      }
    } else if (reason == RequestFailedException.Reason.EMPTY && epoch == pivot.epoch()) {
      failure.get().peer().ifPresent(peer -> onEmpty(peer, epoch));
    }
  }

  private void onEmpty(final EthPeer peer, final int epoch) {
    // Once a peer is left out, its empty answers stop counting toward a stale pivot.
    if (servers.empty(peer, epoch, nanoTime.getAsLong())) {
      LOG.debug(
          "{} does not serve the state of block {}, leaving it out for a while",
          peer.getLoggableId(),
          pivot.header().getNumber());
      emptyAnswers.forget(peer);
      return;
    }
    final int candidates = Math.max(1, servers.serving(nanoTime.getAsLong()));
    // Only peers that served before count, and staleEpoch is set once per epoch, so the pivot is
    // reported stale once.
    if (servers.hasServed(peer)
        && emptyAnswers.add(peer, candidates)
        && staleEpoch != epoch) {
      LOG.info(
          "Peers stopped serving the state of block {}, the pivot must move",
          pivot.header().getNumber());
      staleEpoch = epoch;
    }
  }

  /**
   * Nothing may be in flight, because answers still being written can add storage tasks and
   * bytecodes.
   */
  private boolean isDownloaded() {
    return coverage.accounts().isFull()
        && coverage.pendingStorageCount() == 0
        && codeQueue.isEmpty()
        && inFlight() == 0;
  }

  private void complete() {
    LOG.info(
        "SNAP2 state download complete at {} in {} | accounts {} | slots {} | bytecodes {} | storage tries {} built, {} left to the final build",
        ProgressFormat.block(pivot.header().getNumber()),
        ProgressFormat.duration(elapsed()),
        ProgressFormat.compact(writer.accountsWritten()),
        ProgressFormat.compact(writer.slotsWritten()),
        ProgressFormat.compact(writer.codesWritten()),
        ProgressFormat.compact(writer.storageTriesWritten()),
        ProgressFormat.compact(writer.storageTriesLeft()));
    completion.complete(null);
  }
}
