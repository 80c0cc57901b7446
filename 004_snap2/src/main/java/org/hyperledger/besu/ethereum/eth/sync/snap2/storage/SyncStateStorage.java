package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.core.BlockHeader;

/** How snap2 reads, writes, and scans world state flat data. */
public interface SyncStateStorage {

  /** The stored account value, if any. */
  Optional<Bytes> getAccount(Bytes32 accountHash);

  /** Whether code with this hash is present. */
  boolean hasCode(Bytes32 codeHash);

  /**
   * Each call returns a fresh Batch, whose writes stay staged until commit.
   */
  Batch batch();

  /**
   * Visits, in account-hash order, the accounts in {@code [from, to]} and the storage slots in that
   * range, interleaved in one stream so slots belonging to an account without a stored leaf are
   * still visited.
   */
  void scan(Bytes32 from, Bytes32 to, ScanVisitor visitor);

  /**
   * Whether the storage-trie root with this hash is stored for the account.
   */
  boolean hasStorageTrie(Bytes32 accountHash, Bytes32 storageRoot);

  /** A single storage trie node at {@code location}, if present. */
  Optional<Bytes> storageTrieNode(Bytes32 accountHash, Bytes location, Bytes32 hash);

  /** Deletes every storage entry of an account, committing in chunks. */
  void deleteStorage(Bytes32 accountHash);

  TrieWriter trieWriter();

  /** Saves the world state whose root is in the header, along with its root node. */
  void saveWorldState(BlockHeader header, Bytes rootNode);

  /** Hook called before the sync writes state; throws when the storage can't be used. */
  void prepareForSync();

  /** Hook called when the sync completes. */
  void completeSync();

  /** Staged writes, committed or aborted together. */
  interface Batch {
    void putAccount(Bytes32 accountHash, Bytes account);

    void removeAccount(Bytes32 accountHash);

    void putStorage(Bytes32 accountHash, Bytes32 slotHash, Bytes32 value);

    void removeStorage(Bytes32 accountHash, Bytes32 slotHash);

    void putCode(Bytes32 codeHash, Bytes code);

    void commit();

    void abort();
  }

  /**
   * Slots of an account without a stored leaf arrive with no onAccount call. An accepted account's
   * slots follow its onAccount.
   */
  interface ScanVisitor {
    /** Returning false skips the account's storage stream. */
    boolean onAccount(Bytes32 accountHash, Bytes state);

    void onSlot(Bytes32 accountHash, Bytes32 slotHash, Bytes value);
  }

  /** Staged trie-node writes. */
  interface TrieWriter {
    void accountNode(Bytes location, Bytes32 hash, Bytes rlp);

    void storageNode(Bytes32 accountHash, Bytes location, Bytes32 hash, Bytes rlp);

    void commit();

    /**
     * A writer may commit on its own before commit is called. Abort discards only what is still
     * staged.
     */
    void abort();
  }
}
