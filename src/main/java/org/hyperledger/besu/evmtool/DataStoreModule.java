package org.hyperledger.besu.evmtool;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.inject.Named;
import javax.inject.Singleton;

import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.plugin.services.BesuConfiguration;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.rocksdb.RocksDBSegmentedKeyValueStorage;

/**
 * Opens the storages, each a RocksDB database in its own directory under the configuration's
 * storage path; the world state is kept in the hash-keyed (Forest) layout. The storages record no
 * metrics. Closing the module closes every storage it opened.
 */
@Module
public class DataStoreModule implements AutoCloseable {

  /** The name of the only key-value storage there is. */
  static final String ROCKSDB = "rocksdb";

  private final List<Runnable> closers = new ArrayList<>();

  /** Creates the module; it has opened nothing yet. */
  public DataStoreModule() {}

  @Provides
  @Singleton
  @Named("WorldStatePreimage")
  KeyValueStorage provideWorldStatePreimageKeyValueStorage(
      @Named("KeyValueStorageName") final String keyValueStorageName,
      final BesuConfiguration commonConfiguration,
      final MetricsSystem metricsSystem) {
    return open(keyValueStorageName, commonConfiguration, Store.WORLD_STATE_PREIMAGE);
  }

  @Provides
  @Singleton
  @Named("Variables")
  KeyValueStorage provideVariablesKeyValueStorage(
      @Named("KeyValueStorageName") final String keyValueStorageName,
      final BesuConfiguration commonConfiguration,
      final MetricsSystem metricsSystem) {
    return open(keyValueStorageName, commonConfiguration, Store.VARIABLES);
  }

  @Provides
  @Singleton
  WorldStateStorageCoordinator provideWorldStateStorageCoordinator(
      @Named("KeyValueStorageName") final String keyValueStorageName,
      final BesuConfiguration commonConfiguration) {
    checkName(keyValueStorageName);
    final RocksDBStorageProvider provider =
        new RocksDBStorageProvider(commonConfiguration.getStoragePath().resolve("world-state"));
    closers.add(provider::close);
    return new WorldStateStorageCoordinator(new ForestWorldStateKeyValueStorage(provider));
  }

  /** Closes the storages opened, newest first. */
  @Override
  public void close() {
    while (!closers.isEmpty()) {
      closers.removeLast().run();
    }
  }

  private KeyValueStorage open(
      final String name, final BesuConfiguration configuration, final Store store) {
    checkName(name);
    final RocksDBSegmentedKeyValueStorage storage =
        new RocksDBSegmentedKeyValueStorage(
            configuration.getStoragePath().resolve(store.getName()), List.of(store));
    closers.add(storage::close);
    return storage::close;
  }

  private static void checkName(final String name) {
    if (!ROCKSDB.equals(name)) {
      throw new IllegalArgumentException("unknown key-value storage: " + name);
    }
  }

  /** The stores that are not part of the world state, each in a database of its own. */
  private enum Store implements SegmentIdentifier {
    WORLD_STATE_PREIMAGE,
    VARIABLES;

    @Override
    public String getName() {
      return name().toLowerCase(Locale.ROOT);
    }
  }
}
