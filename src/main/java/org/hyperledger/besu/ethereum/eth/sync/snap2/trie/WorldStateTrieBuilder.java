/*
 * Builds the account trie, and each storage trie that is not kept, from the flat accounts and
 * slots, and returns the root hash and root node. build splits the hash space into 256 partitions
 * by first byte, and each one runs buildPartition on a pool thread with its own writer. There, a
 * PartitionVisitor rebuilds storage tries from slots, corrects stored storage roots, and feeds
 * account leaves into a subtree of the shared top trie. build then inserts the subtrees in prefix
 * order and commits the top nodes. The cancelled flag and the first recorded failure are shared,
 * so one failing partition stops the others.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.trie;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.Accounts;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.hyperledger.besu.ethereum.trie.patricia.AscendingCollapsePatriciaTrie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the world state trie from the flat accounts and storage, deriving the nodes from the
 * leaves.
 */
public final class WorldStateTrieBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(WorldStateTrieBuilder.class);
  /**
   * One partition for each value of an account hash's first byte.
   */
  private static final int PARTITIONS = 256;
  /** Account fixes and slot removals committed per batch. */
  private static final int FIXES_PER_COMMIT = 10_000;

  /**
   * A partition checks for cancellation once per account, but only once every 65,536 slots, so a
   * large storage trie still notices a cancel without reading the flag for every slot.
   */
  private static final int SLOTS_PER_CANCEL_CHECK = 1 << 16;

  private final SyncStateStorage storage;
  private final Predicate<Bytes32> trieLeft;
  private final Supplier<ExecutorService> executors;
  private final int fixesPerCommit;
  /**
   * Progress counters are shared by all partitions and summed on read, so they can be polled while
   * a build runs.
   */
  private final LongAdder accounts = new LongAdder();
  private final LongAdder slots = new LongAdder();
  private final LongAdder keptStorageTries = new LongAdder();
  private final AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * Holds the first exception thrown by any partition; later ones are mostly cancellations caused
   * by it.
   */
  private final AtomicReference<Throwable> failure = new AtomicReference<>();

  /**
   * @param trieLeft whether an account's stored storage trie must be rebuilt rather than kept
   */
  public WorldStateTrieBuilder(
      final SyncStateStorage storage, final int threads, final Predicate<Bytes32> trieLeft) {
    // The pool has at least one thread even when threads is zero or negative; each call to build
    // gets a fresh pool, because build shuts its pool down.
    this(
        storage,
        trieLeft,
        () ->
            Executors.newFixedThreadPool(
                Math.max(1, threads),
                Thread.ofPlatform().name("snap2-trie-builder-", 0).daemon().factory()),
        FIXES_PER_COMMIT);
  }

  @VisibleForTesting
  WorldStateTrieBuilder(
      final SyncStateStorage storage,
      final Predicate<Bytes32> trieLeft,
      final Supplier<ExecutorService> executors,
      final int fixesPerCommit) {
    this.storage = storage;
    this.trieLeft = trieLeft;
    this.executors = executors;
    this.fixesPerCommit = fixesPerCommit;
  }

  /**
   * @param accounts accounts inserted into the trie, including the ones whose stored storage trie
   *     was kept
   * @param slots storage slots inserted
   * @param keptStorageTries storage tries kept as they were
   */
  public record Result(
      Bytes32 root, Bytes rootNode, long accounts, long slots, long keptStorageTries) {}

  public long accountsProcessed() {
    return accounts.sum();
  }

  public long slotsProcessed() {
    return slots.sum();
  }

  public long keptStorageTries() {
    return keptStorageTries.sum();
  }

  /**
   * Partitions see this at their next account or at their next slot-count check; build also sets
   * it on its own exit to stop leftover work.
   */
  public void cancel() {
    cancelled.set(true);
  }

  /** Builds the world state trie in parallel partitions of the account hash space. */
  public Result build() {
    final ExecutorService executor = executors.get();
    final SyncStateStorage.TrieWriter writer = storage.trieWriter();
    try {
      // Starts as the empty trie node, so a state without accounts still yields a root node; only
      // the node written at the empty location, the root, replaces it.
      final Bytes[] rootNode = {MerkleTrie.EMPTY_TRIE_NODE};
      final AscendingCollapsePatriciaTrie top =
          new AscendingCollapsePatriciaTrie(
              (location, hash, rlp) -> {
                writer.accountNode(location, hash, rlp);
                if (location.isEmpty()) {
                  rootNode[0] = rlp;
                }
              });
      final List<Future<Optional<AscendingCollapsePatriciaTrie.Subtree>>> parts =
          new ArrayList<>(PARTITIONS);
      for (int prefix = 0; prefix < PARTITIONS; prefix++) {
        final int p = prefix;
        parts.add(executor.submit(() -> buildPartition(top, p)));
      }
      // Futures are read in submission order, so subtrees reach the top trie in ascending prefix
      // order, whichever partition finishes first.
      for (final Future<Optional<AscendingCollapsePatriciaTrie.Subtree>> part : parts) {
        part.get().ifPresent(top::insert);
      }
      final Bytes32 root = top.rootHash();
      writer.commit();
      // A cancel that raced a completed build still discards the result, after the nodes were
      // committed.
      if (cancelled.get()) {
        // A cancelled build yields no result.
        throw new CancellationException("trie build cancelled");
      }
      return new Result(root, rootNode[0], accounts.sum(), slots.sum(), keptStorageTries.sum());
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CancellationException("trie build interrupted");
    } catch (final ExecutionException e) {
      // Prefers the recorded first failure over the cause of whichever future is read first, which
      // may only be a cancellation triggered by it.
      final Throwable first = Objects.requireNonNullElse(failure.get(), e.getCause());
      Throwables.throwIfUnchecked(first);
      throw new IllegalStateException("trie build failed", first);
    } finally {
      // Runs on success too; there all partitions have ended, so this only shuts the pool down,
      // and the abort finds nothing uncommitted after the commit.
      cancel();
      executor.shutdownNow();
      // Wait for the partitions before dropping the uncommitted nodes.
      awaitPartitions(executor);
      writer.abort();
    }
  }

  private static void awaitPartitions(final ExecutorService executor) {
    if (!Uninterruptibles.awaitTerminationUninterruptibly(executor, 1, TimeUnit.MINUTES)) {
      LOG.warn("Trie build partitions still running a minute after the build stopped");
    }
  }

  private Optional<AscendingCollapsePatriciaTrie.Subtree> buildPartition(
      final AscendingCollapsePatriciaTrie top, final int prefix) {
    // The range is the prefix followed by zero bytes, up to MAX_RANGE with its first byte replaced
    // by the prefix.
    final byte[] from = new byte[Bytes32.SIZE];
    final byte[] to = RangeManager.MAX_RANGE.toArray();
    from[0] = (byte) prefix;
    to[0] = (byte) prefix;

    // Each partition commits through its own writer, separate from the one that build uses for the
    // top nodes.
    final var writer = storage.trieWriter();
    final var visitor = new PartitionVisitor(writer, top.subtreeBuilder(writer::accountNode));
    try {
      storage.scan(Bytes32.wrap(from), Bytes32.wrap(to), visitor);
      // The scan gives no signal after the last account, so its storage root and leaf are settled
      // here.
      visitor.finishAccount();
      final Optional<AscendingCollapsePatriciaTrie.Subtree> subtree =
          visitor.accountTrie.isEmpty() ? Optional.empty() : Optional.of(visitor.accountTrie.build());
      // Commits only after the subtree is built, so the account nodes it emitted are included.
      visitor.commit();
      return subtree;
    } catch (final Throwable e) {
      // Cancels the other partitions and drops this partition's uncommitted nodes and fixes before
      // rethrowing, which lets build see the failure through the future.
      failure.compareAndSet(null, e);
      cancel();
      visitor.abort();
      throw e;
    }
  }

  /** Builds the partition of the account trie one account and storage slot at a time. */
  private final class PartitionVisitor implements SyncStateStorage.ScanVisitor {
    private final SyncStateStorage.TrieWriter writer;
    private final AscendingCollapsePatriciaTrie.SubtreeBuilder accountTrie;
    /**
     * The current batch of account fixes and slot removals, created lazily and replaced after each
     * commit.
     */
    private SyncStateStorage.Batch fixes;
    private int pendingFixes;
    private Bytes32 accountHash;
    private Bytes account;
    private PatriciaTrieAccountValue accountValue;
    private AscendingCollapsePatriciaTrie storageTrie;
    private long partitionSlots;

    private PartitionVisitor(
        final SyncStateStorage.TrieWriter writer,
        final AscendingCollapsePatriciaTrie.SubtreeBuilder accountTrie) {
      this.writer = writer;
      this.accountTrie = accountTrie;
    }

    @Override
    public boolean onAccount(final Bytes32 hash, final Bytes rlp) {
      // Closes the previous account first, because its slots end where the next account starts.
      finishAccount();
      if (cancelled.get()) {
        throw new CancellationException("trie build cancelled");
      }
      final PatriciaTrieAccountValue value = Accounts.decode(rlp);
      final Hash storageRoot = value.getStorageRoot();
      if (Accounts.hasKnownStorageTrie(storageRoot)
          && !trieLeft.test(hash)
          && storage.hasStorageTrie(hash, storageRoot.getBytes())) {
        // The stored storage trie is kept; its slots need no scan.
        accountTrie.insert(hash, rlp);
        accounts.increment();
        keptStorageTries.increment();
        // Returning false skips the scan of this account's slots and leaves accountHash null.
        return false;
      }
      accountHash = hash;
      account = rlp;
      accountValue = value;
      return true;
    }

    @Override
    public void onSlot(final Bytes32 slotAccount, final Bytes32 slotHash, final Bytes value) {
      // Slots that do not match the current account are removed from storage, including slots
      // after a kept account, since accountHash is then null.
      if (!slotAccount.equals(accountHash)) {
        // The scan range includes every slot under an account hash starting with the partition
        // byte; only slots of an actual account belong to the trie.
        LOG.debug("Dropping slot {} of missing account {}", slotHash, slotAccount);
        fixes().removeStorage(slotAccount, slotHash);
        return;
      }
      if (++partitionSlots % SLOTS_PER_CANCEL_CHECK == 0 && cancelled.get()) {
        throw new CancellationException("trie build cancelled");
      }
      // Created lazily, so an account without slots gets the empty trie hash as its storage root.
      if (storageTrie == null) {
        final Bytes32 hash = accountHash;
        storageTrie =
            new AscendingCollapsePatriciaTrie(
                (location, nodeHash, node) -> writer.storageNode(hash, location, nodeHash, node));
      }
      // The value is stored as the RLP of its bytes with leading zeros removed.
      storageTrie.insert(slotHash, RLP.encodeOne(value.trimLeadingZeros()));
      slots.increment();
    }

    private void finishAccount() {
      if (accountHash == null) {
        return;
      }
      final Bytes32 storageRoot =
          storageTrie == null ? MerkleTrie.EMPTY_TRIE_NODE_HASH : storageTrie.rootHash();
      Bytes leaf = account;
      // When the rebuilt root differs from the stored one, the account is rewritten with the new
      // root, and that corrected leaf goes into the trie.
      if (!accountValue.getStorageRoot().getBytes().equals(storageRoot)) {
        leaf = Accounts.encode(Accounts.withStorageRoot(accountValue, Hash.wrap(storageRoot)));
        fixes().putAccount(accountHash, leaf);
      }
      accountTrie.insert(accountHash, leaf);
      accounts.increment();
      accountHash = null;
      storageTrie = null;
    }

    private SyncStateStorage.Batch fixes() {
      // Commits before a fix is added, once the batch is full; with 10,000 per commit, the
      // 10,001st fix commits the first 10,000 and starts a new batch.
      if (pendingFixes == fixesPerCommit) {
        // Commit the fixes in batches of a bounded size.
        commit();
      }
      if (fixes == null) {
        fixes = storage.batch();
      }
      pendingFixes++;
      return fixes;
    }

    private void commit() {
      // Trie nodes are committed before the fixes, so a committed account fix never points to
      // storage nodes that are still uncommitted.
      writer.commit();
      if (fixes != null) {
        fixes.commit();
        fixes = null;
      }
      pendingFixes = 0;
    }

    private void abort() {
      if (fixes != null) {
        fixes.abort();
        fixes = null;
      }
      writer.abort();
    }
  }
}
