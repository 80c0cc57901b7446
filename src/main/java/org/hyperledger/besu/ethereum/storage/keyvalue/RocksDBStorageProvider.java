package org.hyperledger.besu.ethereum.storage.keyvalue;

import java.nio.file.Path;
import java.util.List;

import org.hyperledger.besu.ethereum.storage.StorageProvider;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.rocksdb.RocksDBSegmentedKeyValueStorage;

/**
 * A {@link StorageProvider} over one RocksDB database holding every {@link
 * KeyValueSegmentIdentifier} segment. Closing the provider closes the database.
 */
public class RocksDBStorageProvider implements StorageProvider, AutoCloseable {

  private final SegmentedKeyValueStorage storage;

  /** Opens, or creates, the database in the directory. */
  public RocksDBStorageProvider(final Path directory) {
    this.storage =
        new RocksDBSegmentedKeyValueStorage(
            directory, List.of(KeyValueSegmentIdentifier.values()));
  }

  @Override
  public SegmentedKeyValueStorage getStorageBySegmentIdentifiers(
      final List<SegmentIdentifier> segments) {
    // the store holds every segment, so it serves any list of them
    return storage;
  }

  @Override
  public void close() {
    storage.close();
  }
}
