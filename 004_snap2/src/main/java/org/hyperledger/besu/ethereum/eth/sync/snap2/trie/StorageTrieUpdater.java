package org.hyperledger.besu.ethereum.eth.sync.snap2.trie;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.Accounts;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.patricia.StoredMerklePatriciaTrie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the pivot's storage slot changes to the storage tries on disk, in worker threads,
 * committed through {@link SyncStateStorage#trieWriter()}.
 *
 * <p>A storage account whose trie exists on disk is kept at the new root; anything else, and any
 * failed update, is left to the final build.
 *
 * <p>A {@link CancellationException} out of a {@code withoutMoves} run cancels the remaining
 * updates.
 */
public final class StorageTrieUpdater {

  private static final Logger LOG = LoggerFactory.getLogger(StorageTrieUpdater.class);

  /** The pending slot changes above which the workers start applying updates. */
  private static final int MAX_PENDING_SLOTS = 250_000;

  /** One storage account's changes, squashed into the latest values. */
  private static final class Update {
    private final Bytes32 account;
    /** The trie it grows from, {@code null} when the previous root is unknown. */
    private Bytes32 base;

    /**
     * One entry per slot; a later change to a slot replaces the earlier value.
     */
    private final Map<Bytes32, UInt256> changes = new HashMap<>();

    private Update(final Bytes32 account, final Bytes32 base) {
      this.account = account;
      this.base = base;
    }
  }

  private final SyncStateStorage storage;
  private final Predicate<Runnable> withoutMoves;
  private final Predicate<Bytes32> trieLeft;
  private final int maxPendingSlots;
  private final ExecutorService workers;

  // guarded by this instance's monitor
  private final TreeMap<Bytes32, Update> pending = new TreeMap<>();
  /**
   * Counts the distinct slots of pending updates only. In-progress updates are subtracted when
   * handed out.
   */
  private long pendingSlots;
  /**
   * Keeps two updates of one account from running at the same time.
   */
  private final Set<Bytes32> inProgress = new HashSet<>();
  private final AtomicLong updated = new AtomicLong();
  private boolean finishing;
  private boolean stopped;

  public StorageTrieUpdater(
      final SyncStateStorage storage,
      final Predicate<Runnable> withoutMoves,
      final Predicate<Bytes32> trieLeft,
      final int threads) {
    this(storage, withoutMoves, trieLeft, threads, MAX_PENDING_SLOTS);
    // The package-private constructor allows zero threads. It then starts no worker loops, and
    // updates run only through applyNext or finish.
    Preconditions.checkArgument(threads >= 1, "the updates need a worker");
  }

  @VisibleForTesting
  StorageTrieUpdater(
      final SyncStateStorage storage,
      final Predicate<Runnable> withoutMoves,
      final Predicate<Bytes32> trieLeft,
      final int threads,
      final int maxPendingSlots) {
    this.storage = storage;
    this.withoutMoves = withoutMoves;
    this.trieLeft = trieLeft;
    this.maxPendingSlots = maxPendingSlots;
    workers =
        Executors.newFixedThreadPool(
            Math.max(1, threads),
            Thread.ofPlatform().name("snap2-storage-trie-", 0).daemon().factory());
    // Each loop holds its pool thread until it returns.
    for (int i = 0; i < threads; i++) {
      workers.execute(this::run);
    }
  }

  /**
   * Records the slot changes of one storage account. A storage with an unknown previous root is
   * tracked only while an update of it is in progress.
   */
  public synchronized void changed(
      final Bytes32 accountHash,
      final Hash previousRoot,
      final Map<Bytes32, UInt256> changed) {
    if (stopped || trieLeft.test(accountHash)) {
      return;
    }
    Update update = pending.get(accountHash);
    if (update == null) {
      final Bytes32 base;
      // With an unknown previous root, the update is kept only if a running update can hand it its
      // root through publish. Otherwise it is dropped and left to the final build.
      if (!Accounts.UNKNOWN_STORAGE_ROOT.equals(previousRoot)) {
        base = Bytes32.wrap(previousRoot.getBytes());
      } else if (inProgress.contains(accountHash)) {
        base = null;
      } else {
        return;
      }
      // The account key is copied so the pending map holds its own key.
      update = new Update(accountHash.copy(), base);
      pending.put(update.account, update);
    }
    for (final var slot : changed.entrySet()) {
      // Only new slots raise the count; overwriting a slot does not.
      if (update.changes.put(slot.getKey().copy(), slot.getValue()) == null) {
        pendingSlots++;
      }
    }
    // wakes the workers once the pending slots pass the cap
    if (pendingSlots > maxPendingSlots) {
      notifyAll();
    }
  }

  /** The storage tries kept at the new root so far. */
  public long updated() {
    return updated.get();
  }

  /** The storage accounts waiting for an update. */
  public synchronized int pendingStorages() {
    return pending.size();
  }

  /** Slot changes waiting for an update. */
  public synchronized long pendingSlots() {
    return pendingSlots;
  }

  /** Applies what is left on the calling thread, then stops the workers. */
  public void finish() {
    synchronized (this) {
      if (!pending.isEmpty()) {
        LOG.info("SNAP2 applying the pivot moves to {} storage tries", pending.size());
      }
      // From here on, ready hands out updates regardless of the cap.
      finishing = true;
      notifyAll();
    }
    try {
      // The calling thread drains alongside the workers.
      applyUpdates(true);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    stop();
  }

  /** Drops the pending updates and stops the workers without draining. */
  public void stop() {
    cancel();
    // Interrupts workers blocked in wait, which ends their loops.
    workers.shutdownNow();
    try {
      if (!workers.awaitTermination(1, TimeUnit.MINUTES)) {
        LOG.warn("Storage trie updates still running a minute after they were stopped");
      }
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private synchronized void cancel() {
    stopped = true;
    pending.clear();
    pendingSlots = 0;
    notifyAll();
  }

  @VisibleForTesting
  boolean applyNext() {
    final Update update;
    synchronized (this) {
      update = stopped ? null : ready();
    }
    if (update == null) {
      return false;
    }
    apply(update, storage.trieWriter());
    return true;
  }

  private void run() {
    try {
      applyUpdates(false);
    } catch (final InterruptedException ignored) {
      // stopped
    }
  }

  private void applyUpdates(final boolean draining) throws InterruptedException {
    final var writer = storage.trieWriter();
    for (boolean running = true; running; ) {
      final var update = next(draining);
      running = update != null && apply(update, writer);
    }
  }

  private synchronized Update next(final boolean draining) throws InterruptedException {
    while (!stopped) {
      final var update = ready();
      if (update != null) {
        return update;
      }
      // Draining also waits for in-flight updates, so finish does not return before them.
      if (draining && pending.isEmpty() && inProgress.isEmpty()) {
        return null;
      }
      // Woken by changed passing the cap, by release, finish or cancel.
      wait();
    }
    return null;
  }

  /** The lowest pending account not being updated now, once updates are due. */
  private Update ready() {
    if (!(finishing || pendingSlots > maxPendingSlots)) {
      return null;
    }
    // TreeMap order hands out the lowest account hash first, skipping accounts still in progress.
    for (final Iterator<Update> it = pending.values().iterator(); it.hasNext(); ) {
      final var update = it.next();
      if (!inProgress.contains(update.account)) {
        it.remove();
        pendingSlots -= update.changes.size();
        inProgress.add(update.account);
        return update;
      }
    }
    return null;
  }

  private boolean apply(final Update update, final SyncStateStorage.TrieWriter writer) {
    try {
      process(update, writer);
      return true;
    } catch (final CancellationException e) {
      // the updates were stopped
      cancel();
      return false;
    } catch (final RuntimeException e) {
      // Discards what the failed update wrote through the shared writer.
      writer.abort();
      LOG.info(
          "SNAP2 left the storage trie of {} to the final build: {}", update.account, e.getMessage());
      return true;
    } finally {
      release(update.account);
    }
  }

  private synchronized void release(final Bytes32 account) {
    inProgress.remove(account);
    notifyAll();
  }

  private void process(final Update update, final SyncStateStorage.TrieWriter writer) {
    // A null base means the previous root never became known. A root with no trie on disk cannot
    // be updated in place.
    if (update.base == null || !hasTrie(update.account, update.base)) {
      return;
    }
    final var root = change(update, writer);
    publish(update.account, root);
    updated.incrementAndGet();
  }

  private boolean hasTrie(final Bytes32 accountHash, final Bytes32 root) {
    // The empty trie needs no stored nodes.
    return root.equals(MerkleTrie.EMPTY_TRIE_NODE_HASH)
        || storage.hasStorageTrie(accountHash, root);
  }

  private Bytes32 change(final Update update, final SyncStateStorage.TrieWriter writer) {
    final var accountHash = update.account;
    final var trie =
        new StoredMerklePatriciaTrie<Bytes32, Bytes>(
            (location, hash) -> storage.storageTrieNode(accountHash, location, hash),
            update.base,
            Function.identity(),
            Function.identity());
    update.changes.forEach(
        (slot, value) -> {
          if (value.isZero()) {
            trie.remove(slot);
          } else {
            // A zero value removes the slot. Other values are stored as RLP of the minimal bytes,
            // so 0x0100 becomes 0x82 0x01 0x00.
            trie.put(slot, RLP.encodeOne(value.toMinimalBytes()));
          }
        });
    trie.commit((location, hash, node) -> writer.storageNode(accountHash, location, hash, node));
    // The nodes are committed before the new root is published, so an account never points at
    // unwritten nodes.
    writer.commit();
    return trie.getRootHash();
  }

  private void publish(final Bytes32 accountHash, final Bytes32 root) {
    final boolean running =
        withoutMoves.test(
            () -> {
              final Update next;
              synchronized (this) {
                if (stopped) {
                  throw new CancellationException("storage trie updates stopped");
                }
                next = pending.get(accountHash);
                // a later update continues from this root; only the last one writes the account
                if (next != null) {
                  next.base = root;
                }
              }
              // The account is written outside the monitor.
              if (next == null) {
                writeRoot(accountHash, root);
              }
            });
    // withoutMoves returned false, so the root was not published.
    if (!running) {
      throw new CancellationException("storage trie updates stopped");
    }
  }

  private void writeRoot(final Bytes32 accountHash, final Bytes32 root) {
    // An account missing from storage gets no new root.
    storage
        .getAccount(accountHash)
        .map(Accounts::decode)
        .ifPresent(
            account -> {
              final var batch = storage.batch();
              try {
                batch.putAccount(
                    accountHash,
                    Accounts.encode(Accounts.withStorageRoot(account, Hash.wrap(root))));
                batch.commit();
              } catch (final RuntimeException e) {
                batch.abort();
                // Rethrown so apply treats the update as failed.
                throw e;
              }
            });
  }
}
