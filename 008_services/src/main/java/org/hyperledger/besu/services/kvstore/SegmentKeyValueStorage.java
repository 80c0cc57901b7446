package org.hyperledger.besu.services.kvstore;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorageTransaction;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorageTransaction;

/**
 * A {@link KeyValueStorage} over one segment of a segmented store. It owns the store: closing the
 * view closes the store.
 */
public class SegmentKeyValueStorage implements KeyValueStorage {

  private final SegmentedKeyValueStorage storage;
  private final SegmentIdentifier segment;

  public SegmentKeyValueStorage(
      final SegmentedKeyValueStorage storage, final SegmentIdentifier segment) {
    this.storage = storage;
    this.segment = segment;
  }

  @Override
  public Optional<byte[]> get(final byte[] key) {
    return storage.get(segment, key);
  }

  @Override
  public boolean containsKey(final byte[] key) {
    return storage.containsKey(segment, key);
  }

  @Override
  public Stream<Pair<byte[], byte[]>> streamFromKey(final byte[] from, final byte[] to) {
    return storage.streamFromKey(segment, from, to);
  }

  @Override
  public KeyValueStorageTransaction startTransaction() {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    return new KeyValueStorageTransaction() {
      @Override
      public void put(final byte[] key, final byte[] value) {
        transaction.put(segment, key, value);
      }

      @Override
      public void remove(final byte[] key) {
        transaction.remove(segment, key);
      }

      @Override
      public void commit() {
        transaction.commit();
      }

      @Override
      public void rollback() {
        transaction.rollback();
      }
    };
  }

  @Override
  public void clear() {
    storage.clear(segment);
  }

  @Override
  public void close() {
    storage.close();
  }
}
