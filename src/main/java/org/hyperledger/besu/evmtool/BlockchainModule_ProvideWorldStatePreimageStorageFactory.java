/*
 * Supplies the preimage storage binding: get() fetches the key-value storage from its provider and
 * hands it to BlockchainModule.provideWorldStatePreimageStorage, which wraps it. The factory
 * caches nothing itself.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.ethereum.worldstate.WorldStatePreimageStorage;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorage;

/** Factory for the preimage storage binding; the component keeps the single instance. */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class BlockchainModule_ProvideWorldStatePreimageStorageFactory implements Factory<WorldStatePreimageStorage> {
  private final BlockchainModule module;

  private final Provider<KeyValueStorage> storageProvider;

  public BlockchainModule_ProvideWorldStatePreimageStorageFactory(BlockchainModule module, Provider<KeyValueStorage> storageProvider) {
    this.module = module;
    this.storageProvider = storageProvider;
  }

  @Override
  public WorldStatePreimageStorage get() {
    // Each call builds a new wrapper and asks storageProvider again; only the component's
    // DoubleCheck wrapper makes this run once.
    return provideWorldStatePreimageStorage(module, storageProvider.get());
  }

  public static BlockchainModule_ProvideWorldStatePreimageStorageFactory create(BlockchainModule module, Provider<KeyValueStorage> storageProvider) {
    return new BlockchainModule_ProvideWorldStatePreimageStorageFactory(module, storageProvider);
  }

  public static WorldStatePreimageStorage provideWorldStatePreimageStorage(BlockchainModule instance, KeyValueStorage storage) {
    // If the module method returns null, this throws a NullPointerException here rather than
    // handing null to the binding's users.
    return Preconditions.checkNotNullFromProvides(instance.provideWorldStatePreimageStorage(storage));
  }
}
