/*
 * Writes a StateDiff into SyncStateStorage, touching only accounts the coverage already marks as
 * acquired. For each account it merges the change into the stored value through updated, writes
 * any new code, deletes accounts that end up empty, and writes storage slots: all of them when no
 * storage task is pending, after setting the root to unknown and notifying StorageChanges, or only
 * slots the pending task already covers, after marking its root stale. Writes go through Writes,
 * which commits in fixed-size chunks; a failure aborts the open chunk and rethrows. The Outcome
 * carries the counts.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.Map;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.Accounts;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;

/** Applies a {@link StateDiff} to persisted state. Only acquired accounts and slots are touched. */
public final class StateDiffApplier {

  /** Writes per committed batch. */
  static final int WRITES_PER_COMMIT = 50_000;

  /**
   * Only static members are used, so no instance is made.
   */
  private StateDiffApplier() {}

  /** What the application did. */
  public record Outcome(
      int applied, int skipped, int deleted, long slots, int staleStorage) {}

  /** Receives the storage changes of an account that has no pending storage task. */
  @FunctionalInterface
  interface StorageChanges {
    void changed(
        Bytes32 accountHash, Hash storageRoot, Map<Bytes32, UInt256> storage);
  }

  /**
   * Accounts are visited in ascending account-hash order from the diff's TreeMap.
   */
  static Outcome apply(
      final StateDiff diff,
      final SyncStateStorage storage,
      final StateCoverage coverage,
      final StorageChanges storageChanges) {
    final Writes writes = new Writes(storage);
    int applied = 0;
    int skipped = 0;
    int deleted = 0;
    long slots = 0;
    int stale = 0;
    try {
      for (final StateDiff.AccountChange change : diff.accounts().values()) {
        final Bytes32 accountHash = change.accountHash();
        // Accounts not acquired yet are skipped.
        if (!coverage.accounts().contains(accountHash)) {
          skipped++;
          continue;
        }
        final Optional<PatriciaTrieAccountValue> existing =
            storage.getAccount(accountHash).map(Accounts::decode);
        final StorageTask task = coverage.storageTask(accountHash);
        // Fields absent from the change keep their stored values; the storage root is the stored
        // one until replaced below.
        PatriciaTrieAccountValue updated = updated(existing, change);
        // Storage with no pending task changes here, so its root is no longer known.
        final boolean downloadedStorage = !change.storage().isEmpty() && task == null;
        if (downloadedStorage) {
          updated = Accounts.withStorageRoot(updated, Accounts.UNKNOWN_STORAGE_ROOT);
        }
        if (change.code().isPresent() && !change.code().get().isEmpty()) {
          writes.batch().putCode(updated.getCodeHash().getBytes(), change.code().get());
        }
        if (Accounts.isEmpty(updated)) {
          // An empty account is removed along with its storage and any pending storage task.
          if (existing.isPresent()) {
            writes.batch().removeAccount(accountHash);
            // deleteStorage is called on storage itself, outside the write batch and its count.
            storage.deleteStorage(accountHash);
            deleted++;
          }
          // Runs even when nothing was stored, dropping any pending storage task for this hash.
          coverage.removeStorageTask(accountHash);
          continue;
        }
        writes.batch().putAccount(accountHash, Accounts.encode(updated));
        applied++;
        if (downloadedStorage) {
          // The callback gets the root from before the diff, or the empty-trie hash for a new
          // account, plus every slot change.
          storageChanges.changed(
              accountHash,
              existing.map(PatriciaTrieAccountValue::getStorageRoot).orElse(Hash.EMPTY_TRIE_HASH),
              change.storage());
        }
        if (!change.storage().isEmpty()) {
          // Storage downloaded so far by a pending task predates the diff.
          if (task != null) {
            task.markRootStale();
            // stale counts accounts whose task was marked, not slots.
            stale++;
          }
          for (final Map.Entry<Bytes32, UInt256> slot : change.storage().entrySet()) {
            // With a pending task, only slots it already covers are written.
            if (task != null && !task.covers(slot.getKey())) {
              // Slots outside the task's coverage are skipped here.
              continue;
            }
            if (slot.getValue().isZero()) {
              writes.batch().removeStorage(accountHash, slot.getKey());
            } else {
              writes.batch().putStorage(accountHash, slot.getKey(), slot.getValue());
            }
            // slots counts both puts and removals.
            slots++;
          }
        }
      }
      // Flushes the final chunk, which may hold fewer than WRITES_PER_COMMIT writes.
      writes.commit();
    } catch (final RuntimeException e) {
      writes.abort();
      throw e;
    }
    return new Outcome(applied, skipped, deleted, slots, stale);
  }

  /** Counts writes and commits them in fixed-size chunks, aborting on failure. */
  private static final class Writes {
    private final SyncStateStorage storage;
    private SyncStateStorage.Batch batch;
    private int count;

    private Writes(final SyncStateStorage storage) {
      this.storage = storage;
      this.batch = storage.batch();
    }

    private SyncStateStorage.Batch batch() {
      // Example: after 50,000 writes, the next batch() call commits them, opens a new batch and
      // counts that write as 1.
      if (count == WRITES_PER_COMMIT) {
        commit();
        batch = storage.batch();
        count = 0;
      }
      // The count rises before the write happens, so each batch() call must be followed by exactly
      // one write.
      count++;
      return batch;
    }

    private void commit() {
      batch.commit();
    }

    private void abort() {
      batch.abort();
    }
  }

  /**
   * Each field comes from the change, else the stored account, else a default: nonce 0, zero
   * balance, Hash.EMPTY code hash. Empty code maps to Hash.EMPTY, other code is hashed; the
   * storage root always comes from the stored account or the empty-trie hash.
   */
  public static PatriciaTrieAccountValue updated(
      final Optional<PatriciaTrieAccountValue> existing, final StateDiff.AccountChange change) {
    final long nonce =
        change.nonce().orElse(existing.map(PatriciaTrieAccountValue::getNonce).orElse(0L));
    final Wei balance =
        change.balance().orElse(existing.map(PatriciaTrieAccountValue::getBalance).orElse(Wei.ZERO));
    final Hash codeHash =
        change
            .code()
            .map(code -> code.isEmpty() ? Hash.EMPTY : Hash.hash(code))
            .orElse(existing.map(PatriciaTrieAccountValue::getCodeHash).orElse(Hash.EMPTY));
    final Hash storageRoot =
        existing.map(PatriciaTrieAccountValue::getStorageRoot).orElse(Hash.EMPTY_TRIE_HASH);
    return new PatriciaTrieAccountValue(nonce, balance, storageRoot, codeHash);
  }
}
