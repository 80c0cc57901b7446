package org.hyperledger.besu.ethereum.trie.forest.storage;

import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.storage.StorageProvider;
import org.hyperledger.besu.ethereum.storage.keyvalue.KeyValueSegmentIdentifier;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.worldstate.WorldStateKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorageTransaction;

/**
 * The hash-keyed world state: trie nodes (of the account trie and of every storage trie alike) and
 * code, each stored under its keccak-256 hash in one segment. Identical nodes are stored once.
 */
public class ForestWorldStateKeyValueStorage implements WorldStateKeyValueStorage {

  private static final KeyValueSegmentIdentifier SEGMENT = KeyValueSegmentIdentifier.WORLD_STATE;

  private final SegmentedKeyValueStorage storage;

  /**
   * Opens the world state in the provider's world-state segment.
   *
   * @param storageProvider the node's database
   */
  public ForestWorldStateKeyValueStorage(final StorageProvider storageProvider) {
    this.storage = storageProvider.getStorageBySegmentIdentifiers(List.of(SEGMENT));
  }

  @Override
  public DataStorageFormat getDataStorageFormat() {
    return DataStorageFormat.FOREST;
  }

  /**
   * The code of a hash; the empty code is always known.
   *
   * @param codeHash keccak-256 of the code
   * @return the code, or empty if it is not stored
   */
  public Optional<Bytes> getCode(final Hash codeHash) {
    if (codeHash.equals(Hash.EMPTY)) {
      return Optional.of(Bytes.EMPTY);
    }
    return get(codeHash.getBytes());
  }

  /**
   * A node of the account trie.
   *
   * @param hash keccak-256 of the node
   * @return the node's RLP, or empty if it is not stored
   */
  public Optional<Bytes> getAccountStateTrieNode(final Bytes32 hash) {
    return getTrieNode(hash);
  }

  /**
   * A node of a storage trie.
   *
   * @param hash keccak-256 of the node
   * @return the node's RLP, or empty if it is not stored
   */
  public Optional<Bytes> getAccountStorageTrieNode(final Bytes32 hash) {
    return getTrieNode(hash);
  }

  /**
   * Starts a write transaction.
   *
   * @return the updater of the transaction
   */
  public Updater batchUpdater() {
    return new Updater(storage.startBatchTransaction());
  }

  /** Deletes the whole world state. */
  public void clear() {
    storage.clear(SEGMENT);
  }

  private Optional<Bytes> getTrieNode(final Bytes32 hash) {
    // the empty trie has no stored node: its root is the empty string itself
    if (hash.equals(MerkleTrie.EMPTY_TRIE_NODE_HASH)) {
      return Optional.of(MerkleTrie.EMPTY_TRIE_NODE);
    }
    return get(hash);
  }

  private Optional<Bytes> get(final Bytes32 key) {
    return storage.get(SEGMENT, key.toArrayUnsafe()).map(Bytes::wrap);
  }

  /** Writes to the world state, applied together on commit. */
  public static class Updater {

    private final SegmentedKeyValueStorageTransaction transaction;

    private Updater(final SegmentedKeyValueStorageTransaction transaction) {
      this.transaction = transaction;
    }

    /**
     * Stores code under its hash.
     *
     * @param codeHash keccak-256 of the code
     * @param code the code
     */
    public void putCode(final Bytes32 codeHash, final Bytes code) {
      put(codeHash, code);
    }

    /**
     * Stores a node of the account trie under its hash.
     *
     * @param hash keccak-256 of the node
     * @param node the node's RLP
     */
    public void putAccountStateTrieNode(final Bytes32 hash, final Bytes node) {
      put(hash, node);
    }

    /**
     * Stores a node of a storage trie under its hash.
     *
     * @param hash keccak-256 of the node
     * @param node the node's RLP
     */
    public void putAccountStorageTrieNode(final Bytes32 hash, final Bytes node) {
      put(hash, node);
    }

    /**
     * Stores the root node of the account trie of a state.
     *
     * @param stateRoot the state root, keccak-256 of the root node
     * @param rootNode the root node's RLP
     * @return this updater
     */
    public Updater saveWorldState(final Bytes32 stateRoot, final Bytes rootNode) {
      put(stateRoot, rootNode);
      return this;
    }

    /** Applies the writes. */
    public void commit() {
      transaction.commit();
    }

    /** Drops the writes. */
    public void rollback() {
      transaction.rollback();
    }

    private void put(final Bytes32 key, final Bytes value) {
      transaction.put(SEGMENT, key.toArrayUnsafe(), value.toArrayUnsafe());
    }
  }
}
