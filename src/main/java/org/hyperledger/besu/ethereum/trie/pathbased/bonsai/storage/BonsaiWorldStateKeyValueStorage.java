package org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.storage.StorageProvider;
import org.hyperledger.besu.ethereum.storage.keyvalue.KeyValueSegmentIdentifier;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.worldstate.FlatDbMode;
import org.hyperledger.besu.ethereum.worldstate.WorldStateKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorageTransaction;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorageTransaction;

/**
 * The path-based world state: the current accounts and slots in flat segments (an account under
 * its hash, a slot under account hash then slot hash, values as raw bytes), code by code hash (or
 * by account hash), and trie nodes under their location. Only one version of the state is kept.
 *
 * <p>The node segment also holds the markers of the saved state: its root hash, block hash, block
 * number, and the flat mode. Their keys are ASCII names of under 32 bytes, so they can be neither
 * an account-trie location (nibbles 0 to 15) nor a storage-node key (32 bytes and more).
 */
public class BonsaiWorldStateKeyValueStorage implements WorldStateKeyValueStorage {

  /** Key of the block number of the saved state, as 8 big-endian bytes. */
  public static final byte[] WORLD_BLOCK_NUMBER_KEY = "worldBlockNumber".getBytes(UTF_8);

  private static final byte[] WORLD_ROOT_HASH_KEY = "worldRoot".getBytes(UTF_8);
  private static final byte[] WORLD_BLOCK_HASH_KEY = "worldBlockHash".getBytes(UTF_8);
  private static final byte[] FLAT_DB_MODE_KEY = "flatDbMode".getBytes(UTF_8);

  private static final List<SegmentIdentifier> SEGMENTS =
      List.of(
          KeyValueSegmentIdentifier.ACCOUNT_INFO_STATE,
          KeyValueSegmentIdentifier.ACCOUNT_STORAGE_STORAGE,
          KeyValueSegmentIdentifier.CODE_STORAGE,
          KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE);

  private final SegmentedKeyValueStorage composedStorage;
  private final DataStorageFormat format;
  private final FlatDbStrategy flatDbStrategy;
  private final TrieNodeStrategy trieNodeStrategy = new TrieNodeStrategy();

  /**
   * Opens the world state in the provider's account, storage, code and trie-node segments.
   *
   * @param storageProvider the node's database
   * @param format the format it reports: {@code BONSAI} or {@code X_BONSAI_ARCHIVE}
   * @param codeByCodeHash whether code is stored by code hash rather than by account hash
   */
  public BonsaiWorldStateKeyValueStorage(
      final StorageProvider storageProvider,
      final DataStorageFormat format,
      final boolean codeByCodeHash) {
    this.composedStorage = storageProvider.getStorageBySegmentIdentifiers(SEGMENTS);
    this.format = format;
    this.flatDbStrategy = new FlatDbStrategy(codeByCodeHash);
  }

  @Override
  public DataStorageFormat getDataStorageFormat() {
    return format;
  }

  /**
   * One store over the account, storage, code and trie-node segments, whose batch transactions
   * span all four.
   *
   * @return the composed store
   */
  public SegmentedKeyValueStorage getComposedWorldStateStorage() {
    return composedStorage;
  }

  /**
   * The RLP of a flat account.
   *
   * @param accountHash the account hash
   * @return the account {@code [nonce, balance, storageRoot, codeHash]}, or empty if absent
   */
  public Optional<Bytes> getAccount(final Hash accountHash) {
    return composedStorage
        .get(KeyValueSegmentIdentifier.ACCOUNT_INFO_STATE, accountHash.getBytes().toArrayUnsafe())
        .map(Bytes::wrap);
  }

  /**
   * The code of an account; the empty code is always known.
   *
   * @param codeHash keccak-256 of the code
   * @param accountHash the account hash, the key when code is not stored by code hash
   * @return the code, or empty if it is not stored
   */
  public Optional<Bytes> getCode(final Hash codeHash, final Hash accountHash) {
    if (codeHash.equals(Hash.EMPTY)) {
      return Optional.of(Bytes.EMPTY);
    }
    return composedStorage
        .get(KeyValueSegmentIdentifier.CODE_STORAGE, flatDbStrategy.codeKey(accountHash, codeHash))
        .map(Bytes::wrap);
  }

  /**
   * The trie node at a key, if it is the node of this hash. The key holds one version of the
   * node at its location, which may belong to another state.
   *
   * @param key the location (account trie) or {@code TrieNodeKey} (storage trie)
   * @param hash keccak-256 of the node wanted
   * @return the node's RLP, or empty if the stored node is absent or another one
   */
  public Optional<Bytes> getTrieNode(final Bytes key, final Bytes32 hash) {
    return trieNodeStrategy.get(composedStorage, key, hash);
  }

  /**
   * The state root of the saved world state.
   *
   * @return the root hash, or empty if no state was saved
   */
  public Optional<Hash> getWorldStateRootHash() {
    return composedStorage
        .get(KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE, WORLD_ROOT_HASH_KEY)
        .map(root -> Hash.wrap(Bytes32.wrap(root)));
  }

  /**
   * How code is keyed.
   *
   * @return the flat strategy
   */
  public FlatDbStrategy getFlatDbStrategy() {
    return flatDbStrategy;
  }

  /**
   * How trie nodes are keyed and checked.
   *
   * @return the trie-node strategy
   */
  public TrieNodeStrategy getTrieNodeStrategy() {
    return trieNodeStrategy;
  }

  /**
   * Whether the flat segments hold the whole state; a new or cleared database is partial.
   *
   * @return the flat mode
   */
  public FlatDbMode getFlatDbMode() {
    return composedStorage
        .get(KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE, FLAT_DB_MODE_KEY)
        .map(mode -> FlatDbMode.values()[mode[0]])
        .orElse(FlatDbMode.PARTIAL);
  }

  /** Records that the flat segments hold the whole state. */
  public void upgradeToFullFlatDbMode() {
    final SegmentedKeyValueStorageTransaction transaction = composedStorage.startBatchTransaction();
    transaction.put(
        KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE,
        FLAT_DB_MODE_KEY,
        new byte[] {(byte) FlatDbMode.FULL.ordinal()});
    transaction.commit();
  }

  /**
   * Drops the accounts and slots cached across blocks. This storage reads the database directly
   * and caches nothing, so there is nothing to drop.
   */
  public void clearCrossBlockCache() {}

  /** Deletes the whole world state with its markers; the flat mode falls back to partial. */
  public void clear() {
    SEGMENTS.forEach(composedStorage::clear);
  }

  /** Whether code is keyed by code hash or by account hash. */
  public static final class FlatDbStrategy {
    private final boolean codeByCodeHash;

    private FlatDbStrategy(final boolean codeByCodeHash) {
      this.codeByCodeHash = codeByCodeHash;
    }

    /**
     * Whether code is keyed by its hash, so accounts with the same code share it.
     *
     * @return true when code is keyed by code hash
     */
    public boolean isCodeByCodeHash() {
      return codeByCodeHash;
    }

    private byte[] codeKey(final Hash accountHash, final Hash codeHash) {
      return (codeByCodeHash ? codeHash : accountHash).getBytes().toArrayUnsafe();
    }
  }

  /** Keeps trie nodes under their key and gives a node back only for its own hash. */
  public static final class TrieNodeStrategy {

    private TrieNodeStrategy() {}

    private Optional<Bytes> get(
        final SegmentedKeyValueStorage storage, final Bytes key, final Bytes32 hash) {
      // the empty trie has no stored node: its root is the empty string itself
      if (hash.equals(MerkleTrie.EMPTY_TRIE_NODE_HASH)) {
        return Optional.of(MerkleTrie.EMPTY_TRIE_NODE);
      }
      return storage
          .get(KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE, key.toArrayUnsafe())
          .map(Bytes::wrap)
          .filter(node -> Hash.hash(node).getBytes().equals(hash));
    }

    private void put(
        final SegmentedKeyValueStorageTransaction transaction, final Bytes key, final Bytes node) {
      transaction.put(
          KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE, key.toArrayUnsafe(), node.toArrayUnsafe());
    }
  }

  /**
   * Writes to the world state through one batch transaction over the composed store, plus a
   * trie-log transaction of its own.
   */
  public static class Updater {

    private final SegmentedKeyValueStorageTransaction composedTransaction;
    private final KeyValueStorageTransaction trieLogTransaction;
    private final FlatDbStrategy flatDbStrategy;
    private final TrieNodeStrategy trieNodeStrategy;

    /**
     * Creates the updater.
     *
     * @param composedTransaction a batch transaction of the composed store
     * @param trieLogTransaction the trie-log transaction, rolled back with the composed one
     * @param flatDbStrategy how code is keyed
     * @param composedStorage the composed store the transaction belongs to
     * @param trieNodeStrategy how trie nodes are keyed
     */
    public Updater(
        final SegmentedKeyValueStorageTransaction composedTransaction,
        final KeyValueStorageTransaction trieLogTransaction,
        final FlatDbStrategy flatDbStrategy,
        final SegmentedKeyValueStorage composedStorage,
        final TrieNodeStrategy trieNodeStrategy) {
      // the updater only writes, so it needs nothing from the composed store itself
      this.composedTransaction = composedTransaction;
      this.trieLogTransaction = trieLogTransaction;
      this.flatDbStrategy = flatDbStrategy;
      this.trieNodeStrategy = trieNodeStrategy;
    }

    /**
     * Stores a flat account.
     *
     * @param accountHash the account hash, the key
     * @param accountRlp the account {@code [nonce, balance, storageRoot, codeHash]}
     */
    public void putAccountInfoState(final Hash accountHash, final Bytes accountRlp) {
      composedTransaction.put(
          KeyValueSegmentIdentifier.ACCOUNT_INFO_STATE,
          accountHash.getBytes().toArrayUnsafe(),
          accountRlp.toArrayUnsafe());
    }

    /**
     * Deletes a flat account (its slots stay).
     *
     * @param accountHash the account hash
     */
    public void removeAccountInfoState(final Hash accountHash) {
      composedTransaction.remove(
          KeyValueSegmentIdentifier.ACCOUNT_INFO_STATE, accountHash.getBytes().toArrayUnsafe());
    }

    /**
     * Stores a flat slot under account hash then slot hash, its value without leading zeros.
     *
     * @param accountHash the account hash
     * @param slotHash the slot hash
     * @param value the slot value
     */
    public void putStorageValueBySlotHash(
        final Hash accountHash, final Hash slotHash, final Bytes32 value) {
      composedTransaction.put(
          KeyValueSegmentIdentifier.ACCOUNT_STORAGE_STORAGE,
          slotKey(accountHash, slotHash),
          value.trimLeadingZeros().toArrayUnsafe());
    }

    /**
     * Deletes a flat slot.
     *
     * @param accountHash the account hash
     * @param slotHash the slot hash
     */
    public void removeStorageValueBySlotHash(final Hash accountHash, final Hash slotHash) {
      composedTransaction.remove(
          KeyValueSegmentIdentifier.ACCOUNT_STORAGE_STORAGE, slotKey(accountHash, slotHash));
    }

    /**
     * Stores code under its code hash, or under the account hash if code is keyed by account.
     *
     * @param accountHash the account hash
     * @param codeHash keccak-256 of the code
     * @param code the code
     */
    public void putCode(final Hash accountHash, final Hash codeHash, final Bytes code) {
      composedTransaction.put(
          KeyValueSegmentIdentifier.CODE_STORAGE,
          flatDbStrategy.codeKey(accountHash, codeHash),
          code.toArrayUnsafe());
    }

    /**
     * Stores a trie node under its key, replacing the node stored there before.
     *
     * @param key the location (account trie) or {@code TrieNodeKey} (storage trie)
     * @param hash keccak-256 of the node, checked when it is read back
     * @param node the node's RLP
     */
    public void putTrieNode(final Bytes key, final Bytes32 hash, final Bytes node) {
      trieNodeStrategy.put(composedTransaction, key, node);
    }

    /**
     * Stores the account-trie root node at the empty location and marks its state as the saved
     * one.
     *
     * @param blockHash the hash of the block of the state
     * @param stateRoot keccak-256 of the root node
     * @param rootNode the root node's RLP
     */
    public void saveWorldState(
        final Bytes blockHash, final Bytes32 stateRoot, final Bytes rootNode) {
      trieNodeStrategy.put(composedTransaction, Bytes.EMPTY, rootNode);
      composedTransaction.put(
          KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE,
          WORLD_ROOT_HASH_KEY,
          stateRoot.toArrayUnsafe());
      composedTransaction.put(
          KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE,
          WORLD_BLOCK_HASH_KEY,
          blockHash.toArrayUnsafe());
    }

    /**
     * The batch transaction of the composed store, for writes of other keys in the same commit.
     *
     * @return the composed transaction
     */
    public SegmentedKeyValueStorageTransaction getWorldStateTransaction() {
      return composedTransaction;
    }

    /** Applies the writes to the composed store, leaving the trie-log transaction open. */
    public void commitComposedOnly() {
      composedTransaction.commit();
    }

    /** Drops the writes of both transactions. */
    public void rollback() {
      composedTransaction.rollback();
      trieLogTransaction.rollback();
    }

    private static byte[] slotKey(final Hash accountHash, final Hash slotHash) {
      return Bytes.concatenate(accountHash.getBytes(), slotHash.getBytes()).toArrayUnsafe();
    }
  }
}
