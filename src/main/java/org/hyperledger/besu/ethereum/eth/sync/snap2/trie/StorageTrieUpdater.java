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
 * Background workers that bring the stored storage tries up to date by applying the recorded slot
 * changes to the stored nodes.
 */
public final class StorageTrieUpdater {
  private static final Logger LOG = LoggerFactory.getLogger(StorageTrieUpdater.class);

  /** Pending changed slots beyond which the buffered updates are applied. */
  private static final int MAX_PENDING_SLOTS = 250_000;

  private final SyncStateStorage storage;
  private final Predicate<Runnable> withoutMoves;
  private final Predicate<Bytes32> trieLeft;
  private final int maxPendingSlots;
  private final ExecutorService workers;
  // Pending changes, coalesced per storage trie.
  private final TreeMap<Bytes32, Update> pending = new TreeMap<>();
  /**
   * Sum of the change counts of the updates in pending.
   */
  private long pendingSlots;
  // Accounts whose tries are being updated or committed; committing one must not race an update.
  private final Set<Bytes32> inProgress = new HashSet<>();
  /**
   * Number of tries whose new root was published.
   */
  private final AtomicLong updated = new AtomicLong();
  private boolean finishing;
  private volatile boolean stopped;

  private static final class Update {
    private final Bytes32 account;
    // the root the update starts from; moved forward after every commit
    private Bytes32 base;
    private final Map<Bytes32, UInt256> changes = new HashMap<>();

    private Update(final Bytes32 account, final Bytes32 base) {
      this.account = account;
      this.base = base;
    }
  }

  /**
   * @param withoutMoves runs an action with Besu's move flat commits paused
   * @param trieLeft whether an account's storage trie is left out of the updates
   */
  public StorageTrieUpdater(
      final SyncStateStorage storage,
      final Predicate<Runnable> withoutMoves,
      final Predicate<Bytes32> trieLeft,
      final int threads) {
    this(storage, withoutMoves, trieLeft, threads, MAX_PENDING_SLOTS);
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
    // Only the test constructor allows zero threads. Then no worker starts and updates run only
    // through applyNext.
    for (int i = 0; i < threads; i++) {
      workers.execute(this::run);
    }
  }

  /** Records changes of an account: a healed slot, a deletion, or a move on a newer pivot. */
  public synchronized void changed(
      final Bytes32 accountHash, final Hash previousRoot, final Map<Bytes32, UInt256> changed) {
    if (stopped || trieLeft.test(accountHash)) {
      return;
    }
    Update update = pending.get(accountHash);
    if (update == null) {
      final Bytes32 base;
      // An unknown previous root gives nothing to apply the changes to, so they are dropped unless
      // an update of this trie is running.
      if (!Accounts.UNKNOWN_STORAGE_ROOT.equals(previousRoot)) {
        base = previousRoot.getBytes();
      } else if (inProgress.contains(accountHash)) {
        // the base is set once the running update of this trie publishes its root
        base = null;
      } else {
        return;
      }
      update = new Update(accountHash.copy(), base);
      pending.put(update.account, update);
    }
    for (final Map.Entry<Bytes32, UInt256> slot : changed.entrySet()) {
      // later changes of a slot replace the earlier ones
      if (update.changes.put(slot.getKey().copy(), slot.getValue()) == null) {
        pendingSlots++;
      }
    }
    // Workers are woken only past the limit; below it the changes stay buffered.
    if (pendingSlots > maxPendingSlots) {
      notifyAll();
    }
  }

  public long updated() {
    return updated.get();
  }

  public synchronized int pendingStorages() {
    return pending.size();
  }

  public synchronized long pendingSlots() {
    return pendingSlots;
  }

  /** Applies all pending changes, then stops the updater. */
  public void finish() {
    synchronized (this) {
      if (!pending.isEmpty()) {
        LOG.info("SNAP2 applying the pivot moves to {} storage tries", pending.size());
      }
      finishing = true;
      notifyAll();
    }
    try {
      // The calling thread applies updates alongside the workers and returns once everything has
      // been applied or the updater has stopped.
      applyUpdates(true);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    stop();
  }

  /** Cancels all updates and lets running commits abort. */
  public void stop() {
    // stopped is set before the interrupt, so workers leave next and running commits abort at
    // their next node.
    cancel();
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

  /** Applies the next ready update; for tests. */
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
    } catch (final InterruptedException e) {
      // the updater was stopped
    }
  }

  private void applyUpdates(final boolean draining) throws InterruptedException {
    final SyncStateStorage.TrieWriter writer = storage.trieWriter();
    Update update;
    for (boolean running = true; running; running = update != null && apply(update, writer)) {
      update = next(draining);
    }
  }

  /**
   * Waits for the next ready update; finishes once stopped or, when draining, after everything has
   * been applied.
   */
  private synchronized Update next(final boolean draining) throws InterruptedException {
    while (!stopped) {
      final Update update = ready();
      if (update != null) {
        return update;
      }
      // Draining ends only with nothing pending and nothing in progress. A trie being applied may
      // still hand its new root to a pending follow-up that becomes ready when it is released.
      if (draining && pending.isEmpty() && inProgress.isEmpty()) {
        return null;
      }
      wait();
    }
    return null;
  }

  /**
   * Updates are buffered until finishing or until the pending slots exceed the limit; they are
   * then taken in account hash order, skipping tries that are in progress.
   */
  private Update ready() {
    if (finishing || pendingSlots > maxPendingSlots) {
      // Under the lock the update leaves pending and enters inProgress together, so one trie is
      // never applied by two workers at once.
      for (final Iterator<Update> updates = pending.values().iterator(); updates.hasNext(); ) {
        final Update update = updates.next();
        if (!inProgress.contains(update.account)) {
          updates.remove();
          pendingSlots -= update.changes.size();
          inProgress.add(update.account);
          return update;
        }
      }
    }
    return null;
  }

  private boolean apply(final Update update, final SyncStateStorage.TrieWriter writer) {
    try {
      process(update, writer);
      return true;
    } catch (final CancellationException e) {
      // Cancelled — stop the whole background update.
      cancel();
      return false;
    } catch (final RuntimeException e) {
      // Leave this trie to the final full build, abort only its uncommitted nodes and continue
      // with the rest.
      writer.abort();
      LOG.info(
          "SNAP2 left the storage trie of {} to the final build: {}", update.account, e.getMessage());
      return true;
    } finally {
      // Released on every path, including a stop, so workers waiting in next wake up and the
      // follow-up of this trie can be taken.
      release(update.account);
    }
  }

  private synchronized void release(final Bytes32 account) {
    inProgress.remove(account);
    notifyAll();
  }

  private void process(final Update update, final SyncStateStorage.TrieWriter writer) {
    // A null base is left when the running update never published a root, for example after it
    // failed. Such an update, and one whose base trie is not stored, ends here without writing
    // anything.
    if (update.base == null || !hasTrie(update.account, update.base)) {
      return;
    }

    final Bytes32 root = change(update, writer);
    publish(update.account, root);
    updated.incrementAndGet();
  }

  private boolean hasTrie(final Bytes32 accountHash, final Bytes32 root) {
    return root.equals(MerkleTrie.EMPTY_TRIE_NODE_HASH) || storage.hasStorageTrie(accountHash, root);
  }

  private Bytes32 change(final Update update, final SyncStateStorage.TrieWriter writer) {
    final Bytes32 accountHash = update.account;
    final StoredMerklePatriciaTrie<Bytes32, Bytes> trie =
        new StoredMerklePatriciaTrie<>(
            (location, hash) -> storage.storageTrieNode(accountHash, location, hash),
            update.base,
            Function.identity(),
            Function.identity());
    update.changes.forEach(
        (slot, value) -> {
          // A zero value deletes the slot. Any other value is stored as RLP of its minimal bytes,
          // e.g. 256 gives 0x0100 and the leaf 0x820100.
          if (value.isZero()) {
            trie.remove(slot);
          } else {
            trie.put(slot, RLP.encodeOne(value.toMinimalBytes()));
          }
        });
    trie.commit(
        (location, hash, node) -> {
          // Checked for each node so a stop cuts a long commit short, aborting the nodes written
          // so far.
          abortIfStopped(writer);
          writer.storageNode(accountHash, location, hash, node);
        });
    // Checked again so nothing is committed after a stop.
    abortIfStopped(writer);
    writer.commit();

    return trie.getRootHash();
  }

  private void abortIfStopped(final SyncStateStorage.TrieWriter writer) {
    if (stopped) {
      writer.abort();
      throw new CancellationException("storage trie updates stopped");
    }
  }

  /**
   * Runs with moves paused. Under the lock, a newer pending update of the same account takes this
   * root as its base, and the account record is left for that update to write. Otherwise the new
   * root is written to the account. A false result from withoutMoves is treated as a stop.
   */
  private void publish(final Bytes32 accountHash, final Bytes32 root) {
    boolean running =
        withoutMoves.test(
            () -> {
              final Update next;
              synchronized (this) {
                if (stopped) {
                  throw new CancellationException("storage trie updates stopped");
                }
                // changes received while the commit was running are applied on top of the new trie
                next = pending.get(accountHash);
                if (next != null) {
                  next.base = root;
                }
              }
              if (next == null) {
                writeRoot(accountHash, root);
              }
            });
    if (!running) {
      throw new CancellationException("storage trie updates stopped");
    }
  }

  /**
   * Nothing is written when the account is not stored.
   */
  private void writeRoot(final Bytes32 accountHash, final Bytes32 root) {
    storage
        .getAccount(accountHash)
        .map(Accounts::decode)
        .map(account -> Accounts.withStorageRoot(account, Hash.wrap(root)))
        .map(Accounts::encode)
        .ifPresent(account -> storage.write(batch -> batch.putAccount(accountHash, account)));
  }
}
