package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import java.util.Optional;
import java.util.function.Consumer;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.core.BlockHeader;

/**
 * Where the sync saves the world state it gets, independent of the kind of world state database
 * underneath.
 *
 * <p>It covers the flat state (accounts and slots), the trie nodes of the account trie and of the
 * storage tries, and the code.
 */
public interface SyncStateStorage {

  /** The RLP of the account saved at {@code accountHash}. */
  Optional<Bytes> getAccount(Bytes32 accountHash);

  /** Whether the code of the hash {@code codeHash} is saved. */
  boolean hasCode(Bytes32 codeHash);

  /** A batch of writes against the world state. */
  Batch batch();

  /** Runs {@code writes} on a fresh batch, committed on success and aborted when they throw. */
  default void write(final Consumer<Batch> writes) {
    // Only RuntimeException triggers the abort; an Error propagates with the batch left open.
    final Batch batch = batch();
    try {
      writes.accept(batch);
      batch.commit();
    } catch (final RuntimeException e) {
      // Also reached when commit() itself threw.
      batch.abort();
      throw e;
    }
  }

  /**
   * Walks through the saved accounts between {@code from} and {@code to}, with the slots of each
   * of them, both in ascending order of hash.
   */
  void scan(Bytes32 from, Bytes32 to, ScanVisitor visitor);

  /** Whether the storage trie of root {@code storageRoot} is saved for the account. */
  boolean hasStorageTrie(Bytes32 accountHash, Bytes32 storageRoot);

  /** The storage trie node of the account at {@code location} with the hash {@code hash}. */
  Optional<Bytes> storageTrieNode(Bytes32 accountHash, Bytes location, Bytes32 hash);

  /** Deletes every slot of the account. */
  void deleteStorage(Bytes32 accountHash);

  /** The writer of trie nodes. */
  TrieWriter trieWriter();

  /** Saves the world state root of {@code header}. */
  void saveWorldState(BlockHeader header, Bytes rootNode);

  /** Prepares the database for a sync. */
  void prepareForSync();

  /** Finishes the database once the sync is complete. */
  void completeSync();

  /** Writes staged on the world state, committed or aborted together. */
  interface Batch {

    /**
     * The account is its RLP encoding, as returned by getAccount.
     */
    void putAccount(Bytes32 accountHash, Bytes account);

    /** Removes the account. */
    void removeAccount(Bytes32 accountHash);

    /**
     * The value may be stored in shorter form; onSlot returns it as stored.
     */
    void putStorage(Bytes32 accountHash, Bytes32 slotHash, Bytes32 value);

    /** Deletes one slot of the account. */
    void removeStorage(Bytes32 accountHash, Bytes32 slotHash);

    /** Saves {@code code} under its hash {@code codeHash}. */
    void putCode(Bytes32 codeHash, Bytes code);

    /**
     * After commit, abort does nothing.
     */
    void commit();

    void abort();
  }

  /** Visitor of the flat state, the accounts ascending and their slots with them. */
  interface ScanVisitor {

    /** Returns whether the slots of the account are to be visited too. */
    boolean onAccount(Bytes32 accountHash, Bytes account);

    /** A slot {@code slotHash} of the account, with its value as saved in the flat state. */
    void onSlot(Bytes32 accountHash, Bytes32 slotHash, Bytes value);
  }

  /** Writer of trie nodes, committing whenever its pending bytes reach a threshold. */
  interface TrieWriter {

    /**
     * May commit on its own when the pending size reaches the threshold.
     */
    void accountNode(Bytes location, Bytes32 hash, Bytes rlp);

    void storageNode(Bytes32 accountHash, Bytes location, Bytes32 hash, Bytes rlp);

    /** Commits the pending nodes. */
    void commit();

    /**
     * Drops only the nodes written since the last commit, automatic or explicit.
     */
    void abort();
  }
}
