package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.storage.StorageProvider;
import org.hyperledger.besu.ethereum.storage.keyvalue.KeyValueSegmentIdentifier;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorageTransaction;

/**
 * The {@link SyncStateStorage} over the Forest database.
 *
 * <ul>
 *   <li>accounts and slots are staged in the snap sync flat segments;
 *   <li>trie nodes are saved in the Forest database by hash;
 *   <li>code is saved in the Forest database by code hash.
 * </ul>
 *
 * <p>The staging segments are cleared before the sync begins and once it completes.
 */
public final class ForestSyncStateStorage extends AbstractSyncStateStorage {

  private final ForestWorldStateKeyValueStorage forest;

  public ForestSyncStateStorage(
      final ForestWorldStateKeyValueStorage forest, final StorageProvider storageProvider) {
    // Forest keeps only trie nodes and code, so the flat accounts and slots that scan reads are
    // staged in segments of their own.
    super(
        storageProvider.getStorageBySegmentIdentifiers(
            List.of(
                KeyValueSegmentIdentifier.SNAPSYNC_FLAT_ACCOUNTS,
                KeyValueSegmentIdentifier.SNAPSYNC_FLAT_STORAGE)),
        KeyValueSegmentIdentifier.SNAPSYNC_FLAT_ACCOUNTS,
        KeyValueSegmentIdentifier.SNAPSYNC_FLAT_STORAGE);
    this.forest = forest;
  }

  @Override
  public boolean hasCode(final Bytes32 codeHash) {
    return forest.getCode(Hash.wrap(codeHash)).isPresent();
  }

  @Override
  public Batch batch() {
    final SegmentedKeyValueStorageTransaction staging = flat.startBatchTransaction();
    return new FlatBatch() {
      // Opened only when a batch writes code, so batches without code open no Forest updater.
      private ForestWorldStateKeyValueStorage.Updater codes;

      @Override
      public void putAccount(final Bytes32 accountHash, final Bytes account) {
        staging.put(accountSegment, accountHash.toArrayUnsafe(), account.toArrayUnsafe());
      }

      @Override
      public void removeAccount(final Bytes32 accountHash) {
        staging.remove(accountSegment, accountHash.toArrayUnsafe());
      }

      @Override
      public void putStorage(
          final Bytes32 accountHash, final Bytes32 slotHash, final Bytes32 value) {
        // the value is stored without its leading zero bytes
        staging.put(
            storageSegment, slotKey(accountHash, slotHash), value.trimLeadingZeros().toArrayUnsafe());
      }

      @Override
      public void removeStorage(final Bytes32 accountHash, final Bytes32 slotHash) {
        staging.remove(storageSegment, slotKey(accountHash, slotHash));
      }

      @Override
      public void putCode(final Bytes32 codeHash, final Bytes code) {
        if (codes == null) {
          codes = forest.batchUpdater();
        }
        codes.putCode(codeHash, code);
      }

      @Override
      protected void commitWrites() {
        // the codes are committed before the staged state
        if (codes != null) {
          try {
            codes.commit();
          } catch (final RuntimeException e) {
            // a failed code commit drops the staged state too
            staging.rollback();
            throw e;
          }
        }
        staging.commit();
      }

      @Override
      protected void dropWrites() {
        if (codes != null) {
          codes.rollback();
        }
        staging.rollback();
      }
    };
  }

  @Override
  public Optional<Bytes> storageTrieNode(
      final Bytes32 accountHash, final Bytes location, final Bytes32 hash) {
    // Forest stores storage nodes by hash alone; the account and location are not used.
    return forest.getAccountStorageTrieNode(hash);
  }

  @Override
  protected NodeBatch nodeBatch() {
    final ForestWorldStateKeyValueStorage.Updater updater = forest.batchUpdater();
    return new NodeBatch() {
      @Override
      public void putAccountNode(final Bytes location, final Bytes32 hash, final Bytes rlp) {
        // Location is unused: nodes are keyed by hash.
        updater.putAccountStateTrieNode(hash, rlp);
      }

      @Override
      public void putStorageNode(
          final Bytes32 accountHash, final Bytes location, final Bytes32 hash, final Bytes rlp) {
        updater.putAccountStorageTrieNode(hash, rlp);
      }

      @Override
      public void commit() {
        updater.commit();
      }

      @Override
      public void abort() {
        updater.rollback();
      }
    };
  }

  @Override
  public void saveWorldState(final BlockHeader header, final Bytes rootNode) {
    // Only the state root and root node are saved; no block hash or number, unlike Bonsai.
    forest
        .batchUpdater()
        .saveWorldState(header.getStateRoot().getBytes(), rootNode)
        .commit();
  }

  @Override
  public void prepareForSync() {
    forest.clear();
    clearStaging();
  }

  @Override
  public void completeSync() {
    // the staged flat state is no longer needed once the sync is done
    clearStaging();
  }

  private void clearStaging() {
    flat.clear(accountSegment);
    flat.clear(storageSegment);
  }
}
