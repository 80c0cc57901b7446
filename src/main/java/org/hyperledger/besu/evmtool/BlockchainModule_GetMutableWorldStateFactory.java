/*
 * Builds a MutableWorldState for dependency injection by resolving six inputs and passing them to
 * BlockchainModule.getMutableWorldState. Those inputs are a state root, a world state storage
 * coordinator, preimage storage, genesis state, a key-value storage name string and an EVM
 * configuration. The two create overloads build the factory from either javax.inject or Dagger
 * providers. get() then resolves every provider and delegates to the static getMutableWorldState,
 * which rejects a null result.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.MutableWorldState;
import org.hyperledger.besu.ethereum.worldstate.WorldStatePreimageStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.evm.internal.EvmConfiguration;

/**
 * These annotations only record scope and qualifier metadata; nothing in this class caches its
 * result or enforces a single instance.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class BlockchainModule_GetMutableWorldStateFactory implements Factory<MutableWorldState> {
  // The module whose getMutableWorldState method actually builds the world state; it is held so
  // that get() can call it later.
  private final BlockchainModule module;

  // The provider fields are read only inside get(), not at construction, so no dependency is
  // looked up until a world state is requested.
  private final Provider<Bytes32> stateRootProvider;

  private final Provider<WorldStateStorageCoordinator> worldStateStorageCoordinatorProvider;

  private final Provider<WorldStatePreimageStorage> worldStatePreimageStorageProvider;

  private final Provider<GenesisState> genesisStateProvider;

  private final Provider<String> keyValueStorageNameProvider;

  private final Provider<EvmConfiguration> evmConfigurationProvider;

  public BlockchainModule_GetMutableWorldStateFactory(BlockchainModule module,
      Provider<Bytes32> stateRootProvider,
      Provider<WorldStateStorageCoordinator> worldStateStorageCoordinatorProvider,
      Provider<WorldStatePreimageStorage> worldStatePreimageStorageProvider,
      Provider<GenesisState> genesisStateProvider, Provider<String> keyValueStorageNameProvider,
      Provider<EvmConfiguration> evmConfigurationProvider) {
    this.module = module;
    this.stateRootProvider = stateRootProvider;
    this.worldStateStorageCoordinatorProvider = worldStateStorageCoordinatorProvider;
    this.worldStatePreimageStorageProvider = worldStatePreimageStorageProvider;
    this.genesisStateProvider = genesisStateProvider;
    this.keyValueStorageNameProvider = keyValueStorageNameProvider;
    this.evmConfigurationProvider = evmConfigurationProvider;
  }

  @Override
  public MutableWorldState get() {
    // The providers are resolved in the module method's parameter order on every call, and the
    // module method runs again each time, so two get() calls may return two distinct world states.
    return getMutableWorldState(module, stateRootProvider.get(), worldStateStorageCoordinatorProvider.get(), worldStatePreimageStorageProvider.get(), genesisStateProvider.get(), keyValueStorageNameProvider.get(), evmConfigurationProvider.get());
  }

  public static BlockchainModule_GetMutableWorldStateFactory create(BlockchainModule module,
      javax.inject.Provider<Bytes32> stateRootProvider,
      javax.inject.Provider<WorldStateStorageCoordinator> worldStateStorageCoordinatorProvider,
      javax.inject.Provider<WorldStatePreimageStorage> worldStatePreimageStorageProvider,
      javax.inject.Provider<GenesisState> genesisStateProvider,
      javax.inject.Provider<String> keyValueStorageNameProvider,
      javax.inject.Provider<EvmConfiguration> evmConfigurationProvider) {
    // This overload accepts javax.inject providers and wraps each with Providers.asDaggerProvider,
    // because the constructor only takes the Dagger Provider type.
    return new BlockchainModule_GetMutableWorldStateFactory(module, Providers.asDaggerProvider(stateRootProvider), Providers.asDaggerProvider(worldStateStorageCoordinatorProvider), Providers.asDaggerProvider(worldStatePreimageStorageProvider), Providers.asDaggerProvider(genesisStateProvider), Providers.asDaggerProvider(keyValueStorageNameProvider), Providers.asDaggerProvider(evmConfigurationProvider));
  }

  public static BlockchainModule_GetMutableWorldStateFactory create(BlockchainModule module,
      Provider<Bytes32> stateRootProvider,
      Provider<WorldStateStorageCoordinator> worldStateStorageCoordinatorProvider,
      Provider<WorldStatePreimageStorage> worldStatePreimageStorageProvider,
      Provider<GenesisState> genesisStateProvider, Provider<String> keyValueStorageNameProvider,
      Provider<EvmConfiguration> evmConfigurationProvider) {
    // This overload takes providers that are already of the Dagger type and passes them through
    // unchanged.
    return new BlockchainModule_GetMutableWorldStateFactory(module, stateRootProvider, worldStateStorageCoordinatorProvider, worldStatePreimageStorageProvider, genesisStateProvider, keyValueStorageNameProvider, evmConfigurationProvider);
  }

  public static MutableWorldState getMutableWorldState(BlockchainModule instance, Bytes32 stateRoot,
      WorldStateStorageCoordinator worldStateStorageCoordinator,
      WorldStatePreimageStorage worldStatePreimageStorage, GenesisState genesisState,
      String keyValueStorageName, EvmConfiguration evmConfiguration) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing world state fails here rather than later in whatever consumes it.
    return Preconditions.checkNotNullFromProvides(instance.getMutableWorldState(stateRoot, worldStateStorageCoordinator, worldStatePreimageStorage, genesisState, keyValueStorageName, evmConfiguration));
  }
}
