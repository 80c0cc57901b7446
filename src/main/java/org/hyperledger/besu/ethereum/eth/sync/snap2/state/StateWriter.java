package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.Accounts;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes accepted responses to the state storage. */
final class StateWriter {

  private static final Logger LOG = LoggerFactory.getLogger(StateWriter.class);

  private final SyncStateStorage storage;
  private final StateCoverage coverage;
  private final AtomicLong accountsWritten = new AtomicLong();
  private final AtomicLong slotsWritten = new AtomicLong();
  private final AtomicLong codesWritten = new AtomicLong();
  private final AtomicLong storageTriesWritten = new AtomicLong();
  private final AtomicLong storageTrieSlots = new AtomicLong();
  // Accounts whose storage trie root node wasn't written from the served ranges
  private final Set<Bytes32> storageTriesLeft = ConcurrentHashMap.newKeySet();

  StateWriter(final SyncStateStorage storage, final StateCoverage coverage) {
    this.storage = storage;
    this.coverage = coverage;
  }

  /** What a written account range yields: where to continue and what to fetch next. */
  record AccountsWritten(
      Bytes32 end, boolean done, List<StorageTask> storageTasks, Set<Bytes32> codeHashes) {}

  /** Writes an accepted account range and records its coverage. */
  AccountsWritten accounts(
      final AccountRangeRequest request, final AccountRangeRequest.Result result) {

    final List<Bytes32> hashes = result.hashes();
    // Accounts past the limit are not written
    final int count = (int) hashes.stream().takeWhile(h -> h.compareTo(request.limit) <= 0).count();
    final List<StorageTask> storageTasks = new ArrayList<>();
    // A set, as several accounts may share one code hash; insertion order is kept.
    final Set<Bytes32> codeHashes = new LinkedHashSet<>();

    storage.write(
        batch -> {
          for (int i = 0; i < count; i++) {
            final Bytes account = result.accounts().get(i);
            batch.putAccount(hashes.get(i), account);

            final PatriciaTrieAccountValue value = Accounts.decode(account);
            // Accounts with an empty storage trie need no storage task.
            if (!value.getStorageRoot().equals(Hash.EMPTY_TRIE_HASH)) {
              storageTasks.add(new StorageTask(hashes.get(i), value.getStorageRoot().getBytes()));
            }
            // Accounts with the empty code hash have no bytecode to fetch.
            if (!value.getCodeHash().equals(Hash.EMPTY)) {
              codeHashes.add(value.getCodeHash().getBytes());
            }
          }
        });

    // Done when nothing was served, the peer has no more, or the last hash reached the limit.
    final boolean done = reachesLimit(hashes, result.hasMore(), request.limit);
    // The end is the limit when done, otherwise the last served hash, where the next request
    // continues.
    final Bytes32 end = coveredEnd(hashes, result.hasMore(), request.limit).copy();

    // Tasks and coverage are recorded only after the batch was written, so a failing write leaves
    // neither behind.
    storageTasks.forEach(coverage::addStorageTask);
    coverage.accounts().add(request.origin, end);
    accountsWritten.addAndGet(count);

    return new AccountsWritten(end, done, storageTasks, codeHashes);
  }

  /** What a written batch of storage ranges yields, described by its last range. */
  record StorageWritten(int served, Bytes32 lastSlot, boolean lastComplete, int lastReturned) {}

  /** Writes accepted storage ranges, one per served task, and advances their coverage. */
  StorageWritten storages(final StorageRangesRequest request, final StorageRangesRequest.Result result) {
    // Any failure aborts the trie writer before rethrowing, so no staged node outlives the error.
    final SyncStateStorage.TrieWriter writer = storage.trieWriter();
    try {
      final List<Covered> covered = storeRanges(request, result, writer);

      // Advance coverage and write the root nodes of completed storages
      cover(request.origin, covered, writer);
    } catch (final RuntimeException e) {
      writer.abort();
      throw e;
    }

    // decode always yields at least one range, so there is a last one.
    final var last = result.accounts().getLast();

    // lastSlot is null when the last range served no slot.
    return new StorageWritten(
        result.accounts().size(),
        last.hashes().isEmpty() ? null : last.hashes().getLast().copy(),
        reachesLimit(last.hashes(), !last.complete(), request.limit),
        last.hashes().size());
  }

  /**
   * Updates a task from a freshly fetched account: refreshes the root its storage is fetched at,
   * or drops the task when the account or its storage is gone. Returns false when the task is no
   * longer pending.
   */
  boolean refresh(final StorageTask task, final AccountRangeRequest.Result result) {
    // A task completed or dropped meanwhile is left alone.
    if (!coverage.isPending(task)) {
      return false;
    }
    final Bytes32 hash = task.accountHash();

    // Unless the fetched range starts with this account, the account is treated as gone.
    if (!result.startsWith(hash)) {
      // No account at the pivot anymore: drop it, and its orphaned storage with it
      LOG.debug("Account {} no longer exists at the pivot, dropping it", hash);
      storage.write(batch -> batch.removeAccount(hash));
      dropStorage(task);
      return true;
    }

    final Bytes account = result.accounts().getFirst();
    storage.write(batch -> batch.putAccount(hash, account));

    final Hash storageRoot = Accounts.decode(account).getStorageRoot();
    // An account whose storage became empty keeps neither storage nor task.
    if (storageRoot.equals(Hash.EMPTY_TRIE_HASH)) {
      dropStorage(task);
    } else {
      task.refreshRoot(storageRoot.getBytes());
    }
    return true;
  }

  /** Stores received bytecodes keyed by their hashes. */
  void codes(final Map<Bytes32, Bytes> received) {
    storage.write(batch -> received.forEach(batch::putCode));
    codesWritten.addAndGet(received.size());
  }

  long accountsWritten() {
    return accountsWritten.get();
  }

  long slotsWritten() {
    return slotsWritten.get();
  }

  long codesWritten() {
    return codesWritten.get();
  }

  long storageTriesWritten() {
    return storageTriesWritten.get();
  }

  /** Slots of the storages whose trie root nodes were written. */
  long storageTrieSlots() {
    return storageTrieSlots.get();
  }

  long storageTriesLeft() {
    return storageTriesLeft.size();
  }

  boolean isTrieLeft(final Bytes32 accountHash) {
    return storageTriesLeft.contains(accountHash);
  }

  private record Covered(StorageTask task, Bytes32 end, int slots) {}

  /**
   * Stores the slots and trie nodes of the served ranges of still pending tasks, returning the
   * range each of them covers.
   */
  private List<Covered> storeRanges(
      final StorageRangesRequest request,
      final StorageRangesRequest.Result result,
      final SyncStateStorage.TrieWriter writer) {

    final List<Covered> covered = new ArrayList<>();
    storage.write(
        batch -> {
          for (int i = 0; i < result.accounts().size(); i++) {
            // Served ranges line up with the first tasks of the request, and fewer may be served
            // than requested.
            final StorageTask task = request.tasks.get(i);
            final var slots = result.accounts().get(i);
            // A task dropped or completed meanwhile gets no slots, no nodes and no coverage.
            if (coverage.isPending(task)) {
              final int stored = storeSlots(task, slots, request.limit, batch);
              writeTrie(task, slots, writer);
              // A range the peer left incomplete covers up to its last key only.
              final Bytes32 end = coveredEnd(slots.hashes(), !slots.complete(), request.limit);
              covered.add(new Covered(task, end, stored));
            }
          }
          // The staged proof nodes of all ranges are committed together, inside the storage batch.
          writer.commit();
        });
    return covered;
  }

  private static int storeSlots(
      final StorageTask task,
      final StorageRangesRequest.Slots slots,
      final Bytes32 limit,
      final SyncStateStorage.Batch batch) {

    int stored = 0;
    // Stops at the first hash past the limit, relying on ascending order.
    for (int i = 0; i < slots.hashes().size() && slots.hashes().get(i).compareTo(limit) <= 0; i++) {
      // Served values are RLP-encoded; zero values are not stored
      final Bytes32 value = Bytes32.leftPad(RLP.decodeOne(slots.values().get(i)));
      // A decoded value 0x05 becomes 31 zero bytes followed by 0x05. The returned count includes
      // only nonzero values.
      if (!value.isZero()) {
        batch.putStorage(task.accountHash(), slots.hashes().get(i), value);
        stored++;
      }
    }
    return stored;
  }

  private static boolean reachesLimit(
      final List<Bytes32> keys, final boolean hasMore, final Bytes32 limit) {
    // True when nothing was served, the peer has no more, or the last key reached the limit. For
    // example, last key 0x30 against limit 0x25 reaches it.
    return keys.isEmpty() || !hasMore || keys.getLast().compareTo(limit) >= 0;
  }

  private static Bytes32 coveredEnd(
      final List<Bytes32> keys, final boolean hasMore, final Bytes32 limit) {
    // Short of the limit, coverage ends at the last served key.
    return reachesLimit(keys, hasMore, limit) ? limit : keys.getLast();
  }

  /**
   * Writes the proof nodes of a range, keeping its root node aside for when the whole storage is
   * covered. Nothing is written once the task gave up on its trie.
   */
  private static void writeTrie(
      final StorageTask task,
      final StorageRangesRequest.Slots slots,
      final SyncStateStorage.TrieWriter writer) {
    // The first call also fixes the root the trie is anchored at.
    if (!task.writesTrieAt(slots.root())) {
      return;
    }
    Optional<Bytes> root = Optional.empty();
    for (final var node : slots.nodes()) {
      // The node at the empty location is the trie root. It is held back and written only once the
      // whole storage is covered.
      if (node.location().isEmpty()) {
        root = Optional.of(node.rlp());
      } else {
        writer.storageNode(task.accountHash(), node.location(), node.hash(), node.rlp());
      }
    }
    // A range that brought no root node gives the trie up.
    task.trieWritten(root);
  }

  /** Advances each task's coverage and writes the root nodes of the completed ones. */
  private void cover(
      final Bytes32 origin, final List<Covered> covered, final SyncStateStorage.TrieWriter writer) {

    final List<StorageTask> completed = new ArrayList<>();
    for (final Covered range : covered) {
      final StorageTask task = range.task();
      final var outcome = task.cover(origin, range.end(), range.slots());
      // A re-served range that was already covered adds nothing to the slot count.
      if (outcome != StorageTask.CoverResult.ALREADY_COVERED) {
        slotsWritten.addAndGet(range.slots());
      }
      if (outcome == StorageTask.CoverResult.COMPLETED) {
        // Removed from pending coverage before its root node is written.
        coverage.removeStorageTask(task);
        completed.add(task);
      }
    }
    writeRootNodes(completed, writer);
  }

  private void writeRootNodes(
      final List<StorageTask> completed, final SyncStateStorage.TrieWriter writer) {

    final List<StorageTask> withTrie = new ArrayList<>();
    try {
      for (final StorageTask task : completed) {
        final Optional<Bytes> rootNode = task.trieRootNode();
        if (rootNode.isPresent()) {
          writer.storageNode(task.accountHash(), Bytes.EMPTY, task.storageRoot(), rootNode.get());
          withTrie.add(task);
        } else {
          // Without a usable root node, the trie counts as left instead of written.
          storageTriesLeft.add(task.accountHash());
        }
      }
      writer.commit();
    } catch (final RuntimeException e) {
      // The root nodes weren't committed: none of these tries counts as written
      completed.forEach(task -> storageTriesLeft.add(task.accountHash()));
      throw e;
    }

    // Counted only after the commit succeeded.
    storageTriesWritten.addAndGet(withTrie.size());
    storageTrieSlots.addAndGet(withTrie.stream().mapToLong(StorageTask::slots).sum());
  }

  private void dropStorage(final StorageTask task) {
    storage.deleteStorage(task.accountHash());
    coverage.removeStorageTask(task);
  }
}
