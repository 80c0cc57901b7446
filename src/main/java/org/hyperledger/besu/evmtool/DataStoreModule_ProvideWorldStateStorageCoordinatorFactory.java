/*
 * Supplies the world-state storage binding. get() reads the storage name and the Besu
 * configuration from their providers and calls
 * DataStoreModule.provideWorldStateStorageCoordinator. That call checks the name, opens RocksDB
 * under the configured storage path and registers it to be closed with the module. The factory
 * itself keeps no instance.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.plugin.services.BesuConfiguration;

/** Factory for the world-state storage binding; the component keeps the single instance. */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class DataStoreModule_ProvideWorldStateStorageCoordinatorFactory implements Factory<WorldStateStorageCoordinator> {
  private final DataStoreModule module;

  private final Provider<String> keyValueStorageNameProvider;

  private final Provider<BesuConfiguration> commonConfigurationProvider;

  public DataStoreModule_ProvideWorldStateStorageCoordinatorFactory(DataStoreModule module, Provider<String> keyValueStorageNameProvider, Provider<BesuConfiguration> commonConfigurationProvider) {
    this.module = module;
    this.keyValueStorageNameProvider = keyValueStorageNameProvider;
    this.commonConfigurationProvider = commonConfigurationProvider;
  }

  @Override
  public WorldStateStorageCoordinator get() {
    // Every call opens another database and adds another closer to the module. Only the
    // DoubleCheck wrapper in the component keeps this to one.
    return provideWorldStateStorageCoordinator(module, keyValueStorageNameProvider.get(), commonConfigurationProvider.get());
  }

  public static DataStoreModule_ProvideWorldStateStorageCoordinatorFactory create(DataStoreModule module, Provider<String> keyValueStorageNameProvider, Provider<BesuConfiguration> commonConfigurationProvider) {
    return new DataStoreModule_ProvideWorldStateStorageCoordinatorFactory(module, keyValueStorageNameProvider, commonConfigurationProvider);
  }

  public static WorldStateStorageCoordinator provideWorldStateStorageCoordinator(DataStoreModule instance, String keyValueStorageName, BesuConfiguration commonConfiguration) {
    // A null return from the module fails here with a NullPointerException. A wrong storage name
    // fails earlier, inside the module, with an IllegalArgumentException.
    return Preconditions.checkNotNullFromProvides(instance.provideWorldStateStorageCoordinator(keyValueStorageName, commonConfiguration));
  }
}
