/*
 * Maps sync storage onto Bonsai. Accounts and slots go to the account-info and account-storage
 * segments of the composed world state storage that the base class scans. Trie nodes go through
 * Bonsai updaters keyed by location, and code goes to the code segment. Every batch, node batch
 * and world-state save builds its own Updater over a new batch transaction of that storage, paired
 * with NO_TRIE_LOG, and commits through commitComposedOnly. prepareForSync rejects a database that
 * doesn't store code by hash and clears Bonsai. completeSync moves a partial flat database to full
 * mode and clears the cross-block cache.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.storage.keyvalue.KeyValueSegmentIdentifier;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.trienode.TrieNodeKey;
import org.hyperledger.besu.ethereum.worldstate.FlatDbMode;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorageTransaction;

/**
 * The {@link SyncStateStorage} over the Bonsai database.
 *
 * <ul>
 *   <li>accounts and slots are saved in the flat segments of Bonsai;
 *   <li>trie nodes are saved by location in the trie-node segment of Bonsai;
 *   <li>code is saved by code hash.
 * </ul>
 *
 * <p>The Bonsai database is cleared before the sync begins.
 */
public final class BonsaiSyncStateStorage extends AbstractSyncStateStorage {

  // the updater takes a trie log transaction; the sync writes no trie log
  private static final KeyValueStorageTransaction NO_TRIE_LOG =
      new KeyValueStorageTransaction() {
        // Any attempt by an updater to write or remove a trie log entry fails here instead of
        // being kept.
        @Override
        public void put(final byte[] key, final byte[] value) {
          throw new UnsupportedOperationException("the sync writes no trie log");
        }

        public void remove(final byte[] key) {
          throw new UnsupportedOperationException("the sync writes no trie log");
        }

        // Committing, rolling back and closing do nothing, since nothing is ever staged here.
        @Override
        public void commit() {}

        public void rollback() {}

        public void close() {}
      };

  /**
   * Used to read trie nodes, to get the flat and trie-node strategies, and for the lifecycle
   * calls. Writes go through updaters over the base class flat storage.
   */
  private final BonsaiWorldStateKeyValueStorage bonsai;

  public BonsaiSyncStateStorage(final BonsaiWorldStateKeyValueStorage bonsai) {
    super(
        bonsai.getComposedWorldStateStorage(),
        KeyValueSegmentIdentifier.ACCOUNT_INFO_STATE,
        KeyValueSegmentIdentifier.ACCOUNT_STORAGE_STORAGE);
    this.bonsai = bonsai;
  }

  @Override
  public boolean hasCode(final Bytes32 codeHash) {
    // The code is looked up directly by code hash, which matches the layout that prepareForSync
    // requires.
    return flat.containsKey(KeyValueSegmentIdentifier.CODE_STORAGE, codeHash.toArrayUnsafe());
  }

  @Override
  public Batch batch() {
    // Each batch gets its own updater; FlatBatch routes commit and abort to it.
    final BonsaiWorldStateKeyValueStorage.Updater updater = newUpdater();
    return new FlatBatch() {
      @Override
      public void putAccount(final Bytes32 accountHash, final Bytes account) {
        updater.putAccountInfoState(Hash.wrap(accountHash), account);
      }

      @Override
      public void removeAccount(final Bytes32 accountHash) {
        updater.removeAccountInfoState(Hash.wrap(accountHash));
      }

      @Override
      public void putStorage(final Bytes32 accountHash, final Bytes32 slotHash, final Bytes32 value) {
        updater.putStorageValueBySlotHash(Hash.wrap(accountHash), Hash.wrap(slotHash), value);
      }

      @Override
      public void removeStorage(final Bytes32 accountHash, final Bytes32 slotHash) {
        updater.removeStorageValueBySlotHash(Hash.wrap(accountHash), Hash.wrap(slotHash));
      }

      @Override
      public void putCode(final Bytes32 codeHash, final Bytes code) {
        // Hash.ZERO fills the account argument; with code stored by code hash, the code is keyed
        // by codeHash.
        updater.putCode(Hash.ZERO, Hash.wrap(codeHash), code);
      }

      @Override
      protected void commitWrites() {
        updater.commitComposedOnly();
      }

      @Override
      protected void dropWrites() {
        // Discards whatever this updater's transaction has staged.
        updater.rollback();
      }
    };
  }

  @Override
  public Optional<Bytes> storageTrieNode(
      final Bytes32 accountHash, final Bytes location, final Bytes32 hash) {
    // Storage nodes are looked up by account hash plus location, with the node hash passed
    // alongside.
    return bonsai.getTrieNode(TrieNodeKey.of(Hash.wrap(accountHash), location), hash);
  }

  @Override
  protected NodeBatch nodeBatch() {
    final BonsaiWorldStateKeyValueStorage.Updater updater = newUpdater();
    return new NodeBatch() {
      @Override
      public void putAccountNode(final Bytes location, final Bytes32 hash, final Bytes rlp) {
        // Account trie nodes are keyed by location alone. Storage nodes below also carry the
        // account hash in their TrieNodeKey, so equal locations in different tries map to
        // different keys.
        updater.putTrieNode(location, hash, rlp);
      }

      @Override
      public void putStorageNode(
          final Bytes32 accountHash, final Bytes location, final Bytes32 hash, final Bytes rlp) {
        updater.putTrieNode(TrieNodeKey.of(Hash.wrap(accountHash), location), hash, rlp);
      }

      @Override
      public void commit() {
        // Reached when the trie writer's pending bytes hit BYTES_PER_COMMIT, or on an explicit
        // commit.
        updater.commitComposedOnly();
      }

      @Override
      public void abort() {
        updater.rollback();
      }
    };
  }

  @Override
  public void saveWorldState(final BlockHeader header, final Bytes rootNode) {
    final BonsaiWorldStateKeyValueStorage.Updater updater = newUpdater();
    // Records the block hash, the state root and the root node of the synced state.
    updater.saveWorldState(
        header.getBlockHash().getBytes(),
        header.getStateRoot().getBytes(),
        rootNode);
    // the block number of the world state is written in the same commit
    updater
        .getWorldStateTransaction()
        .put(
            KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE,
            BonsaiWorldStateKeyValueStorage.WORLD_BLOCK_NUMBER_KEY,
            Bytes.ofUnsignedLong(header.getNumber()).toArrayUnsafe());
    // The block number goes in the same commit as the root; for example, block 1000 is stored as
    // the eight bytes 0x00000000000003e8.
    updater.commitComposedOnly();
  }

  @Override
  public void prepareForSync() {
    // The check runs before clear, so a rejected database is left untouched.
    if (!bonsai.getFlatDbStrategy().isCodeByCodeHash()) {
      throw new IllegalStateException(
          "SNAP2 sync needs Bonsai to store bytecode by code hash, but this database stores it"
              + " by account: delete it, with --Xbonsai-code-using-code-hash-enabled left to"
              + " true");
    }
    // the sync starts from an empty database
    bonsai.clear();
  }

  @Override
  public void completeSync() {
    // Only a PARTIAL flat database is upgraded; other modes are left as they are.
    if (bonsai.getFlatDbMode() == FlatDbMode.PARTIAL) {
      bonsai.upgradeToFullFlatDbMode();
    }
    bonsai.clearCrossBlockCache();
  }

  /**
   * Each updater gets a new batch transaction on the composed storage, Bonsai's flat and trie-node
   * strategies, and NO_TRIE_LOG as its trie log transaction.
   */
  private BonsaiWorldStateKeyValueStorage.Updater newUpdater() {
    return new BonsaiWorldStateKeyValueStorage.Updater(
        flat.startBatchTransaction(),
        NO_TRIE_LOG,
        bonsai.getFlatDbStrategy(),
        flat,
        bonsai.getTrieNodeStrategy());
  }
}
