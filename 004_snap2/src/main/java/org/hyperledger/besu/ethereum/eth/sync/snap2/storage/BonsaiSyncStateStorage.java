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

/** The Bonsai implementation, writing into Bonsai's composed storage. */
public final class BonsaiSyncStateStorage extends AbstractSyncStateStorage {

  private final BonsaiWorldStateKeyValueStorage bonsai;

  /**
   * Every updater gets this as its trie-log transaction. The sync writes no trie log, so a put or
   * remove there throws, while commit and rollback do nothing.
   */
  private final KeyValueStorageTransaction noTrieLog =
      new KeyValueStorageTransaction() {
        @Override
        public void put(final byte[] key, final byte[] value) {
          throw new UnsupportedOperationException("the sync writes no trie log");
        }

        public void remove(final byte[] key) {
          throw new UnsupportedOperationException("the sync writes no trie log");
        }

        @Override
        public void commit() {}

        public void rollback() {}

        public void close() {}
      };

  public BonsaiSyncStateStorage(final BonsaiWorldStateKeyValueStorage bonsai) {
    super(
        bonsai.getComposedWorldStateStorage(),
        KeyValueSegmentIdentifier.ACCOUNT_INFO_STATE,
        KeyValueSegmentIdentifier.ACCOUNT_STORAGE_STORAGE);
    this.bonsai = bonsai;
  }

  @Override
  public boolean hasCode(final Bytes32 codeHash) {
    return flat.containsKey(KeyValueSegmentIdentifier.CODE_STORAGE, codeHash.toArrayUnsafe());
  }

  @Override
  public Batch batch() {
    final var updater = newUpdater();
    return new Batch() {
      @Override
      public void putAccount(final Bytes32 accountHash, final Bytes account) {
        updater.putAccountInfoState(Hash.wrap(accountHash), account);
      }

      @Override
      public void removeAccount(final Bytes32 accountHash) {
        updater.removeAccountInfoState(Hash.wrap(accountHash));
      }

      @Override
      public void putStorage(
          final Bytes32 accountHash, final Bytes32 slotHash, final Bytes32 value) {
        updater.putStorageValueBySlotHash(Hash.wrap(accountHash), Hash.wrap(slotHash), value);
      }

      @Override
      public void removeStorage(final Bytes32 accountHash, final Bytes32 slotHash) {
        updater.removeStorageValueBySlotHash(Hash.wrap(accountHash), Hash.wrap(slotHash));
      }

      @Override
      public void putCode(final Bytes32 codeHash, final Bytes code) {
        // Zero is passed as the account hash. prepareForSync has already required a store that
        // keys code by code hash.
        updater.putCode(Hash.ZERO, Hash.wrap(codeHash), code);
      }

      @Override
      public void commit() {
        // Commits only the composed world-state writes, because the trie-log side is noTrieLog.
        updater.commitComposedOnly();
      }

      @Override
      public void abort() {
        updater.rollback();
      }
    };
  }

  @Override
  public boolean hasStorageTrie(final Bytes32 accountHash, final Bytes32 storageRoot) {
    // Looks for the account's storage-trie root node, at the empty location under the account's
    // prefix, with the given hash.
    return bonsai
        .getTrieNode(TrieNodeKey.of(Hash.wrap(accountHash), Bytes.EMPTY), storageRoot)
        .isPresent();
  }

  @Override
  public Optional<Bytes> storageTrieNode(
      final Bytes32 accountHash, final Bytes location, final Bytes32 hash) {
    return bonsai.getTrieNode(TrieNodeKey.of(Hash.wrap(accountHash), location), hash);
  }

  @Override
  public TrieWriter trieWriter() {
    return new TrieWriter() {
      private BonsaiWorldStateKeyValueStorage.Updater updater;
      // Counts key plus RLP bytes in the open updater. A transaction holds about 8 MiB plus its
      // last node before it commits.
      private long pendingBytes;

      @Override
      public void accountNode(final Bytes location, final Bytes32 hash, final Bytes rlp) {
        // Account nodes are keyed by location alone, while storage nodes get the account hash
        // prefixed.
        put(location, hash, rlp);
      }

      @Override
      public void storageNode(
          final Bytes32 accountHash, final Bytes location, final Bytes32 hash, final Bytes rlp) {
        put(TrieNodeKey.of(Hash.wrap(accountHash), location), hash, rlp);
      }

      @Override
      public void commit() {
        // State is cleared before committing, so a commit that throws leaves no updater for the
        // next put or abort. A commit with nothing staged does nothing.
        final var pending = updater;
        updater = null;
        pendingBytes = 0;
        if (pending != null) {
          pending.commitComposedOnly();
        }
      }

      @Override
      public void abort() {
        final var pending = updater;
        updater = null;
        pendingBytes = 0;
        if (pending != null) {
          pending.rollback();
        }
      }

      private void put(final Bytes key, final Bytes32 hash, final Bytes rlp) {
        // Updaters open lazily, so an idle writer holds no transaction.
        if (updater == null) {
          updater = newUpdater();
        }
        updater.putTrieNode(key, hash, rlp);
        pendingBytes += key.size() + rlp.size();
        if (pendingBytes >= BYTES_PER_COMMIT) {
          commit();
        }
      }
    };
  }

  @Override
  public void saveWorldState(final BlockHeader header, final Bytes rootNode) {
    final var updater = newUpdater();
    // Bytes.ofUnsignedLong gives 8 big-endian bytes, so block 1 is stored as 0x0000000000000001.
    updater.saveWorldState(
        header.getBlockHash().getBytes(),
        Bytes32.wrap(header.getStateRoot().getBytes()),
        rootNode);
    // record the number of the block the saved world state belongs to
    updater
        .getWorldStateTransaction()
        .put(
            KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE,
            BonsaiWorldStateKeyValueStorage.WORLD_BLOCK_NUMBER_KEY,
            Bytes.ofUnsignedLong(header.getNumber()).toArrayUnsafe());
    // One commit writes the root, its node and the block number together.
    updater.commitComposedOnly();
  }

  @Override
  public void prepareForSync() {
    // snap2 writes code by code hash
    if (!bonsai.getFlatDbStrategy().isCodeByCodeHash()) {
      // This throws before clear runs, so a database that stores code by account is refused
      // without being wiped.
      throw new IllegalStateException(
          "SNAP2 sync needs Bonsai to store bytecode by code hash, but this database stores it "
              + "by account: delete it, with --Xbonsai-code-using-code-hash-enabled left to true");
    }
    // start from an empty store
    bonsai.clear();
  }

  @Override
  public void completeSync() {
    if (bonsai.getFlatDbMode() == FlatDbMode.PARTIAL) {
      bonsai.upgradeToFullFlatDbMode();
    }
    bonsai.clearCrossBlockCache();
  }

  private BonsaiWorldStateKeyValueStorage.Updater newUpdater() {
    // Each updater gets its own batch transaction on the composed storage, so batches and trie
    // writers commit independently.
    return new BonsaiWorldStateKeyValueStorage.Updater(
        flat.startBatchTransaction(),
        noTrieLog,
        bonsai.getFlatDbStrategy(),
        flat,
        bonsai.getTrieNodeStrategy());
  }
}
