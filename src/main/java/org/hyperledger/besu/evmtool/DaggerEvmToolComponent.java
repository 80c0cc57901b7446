/*
 * Wires the evmtool bindings together. The builder gathers the modules and bound instances. build
 * checks them and creates the component, whose initialize links one provider per binding into a
 * graph. Asking for the world state pulls the chain in: genesis config, then genesis state, then
 * state root, then the world-state storage, the metrics system and the preimage storage, and then
 * the world state itself. Each binding is created once and kept, except the fork, which is
 * computed on every call.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.MutableWorldState;
import org.hyperledger.besu.ethereum.worldstate.WorldStatePreimageStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.evm.internal.EvmConfiguration;
import org.hyperledger.besu.evm.worldstate.WorldUpdater;
import org.hyperledger.besu.metrics.MetricsSystemModule;
import org.hyperledger.besu.metrics.MetricsSystemModule_ProvideMetricsSystemFactory;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.plugin.services.BesuConfiguration;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorage;

/** The evmtool component, in the form the dependency-injection processor generates. */
@DaggerGenerated
public final class DaggerEvmToolComponent {
  private DaggerEvmToolComponent() {}

  /**
   * Returns a new builder on every call, so each component gets its own modules and singletons.
   */
  public static EvmToolComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Holds the inputs until build. Each setter throws a NullPointerException on null, so an unset
   * field means the setter was never called.
   */
  private static final class Builder implements EvmToolComponent.Builder {
    private EvmToolCommandOptionsModule evmToolCommandOptionsModule;

    private GenesisFileModule genesisFileModule;

    private DataStoreModule dataStoreModule;

    private BesuConfiguration besuConfiguration;

    private MetricsConfiguration metricsConfiguration;

    private String keyValueStorageName;

    @Override
    public Builder evmToolCommandOptionsModule(EvmToolCommandOptionsModule module) {
      this.evmToolCommandOptionsModule = Preconditions.checkNotNull(module);
      return this;
    }

    @Override
    public Builder genesisFileModule(GenesisFileModule module) {
      this.genesisFileModule = Preconditions.checkNotNull(module);
      return this;
    }

    @Override
    public Builder dataStoreModule(DataStoreModule module) {
      this.dataStoreModule = Preconditions.checkNotNull(module);
      return this;
    }

    @Override
    public Builder besuConfiguration(BesuConfiguration configuration) {
      this.besuConfiguration = Preconditions.checkNotNull(configuration);
      return this;
    }

    @Override
    public Builder metricsConfiguration(MetricsConfiguration configuration) {
      this.metricsConfiguration = Preconditions.checkNotNull(configuration);
      return this;
    }

    @Override
    public Builder keyValueStorageName(String name) {
      this.keyValueStorageName = Preconditions.checkNotNull(name);
      return this;
    }

    /**
     * The modules with state and the bound instances must have been set; the modules without state
     * are created here when they were not.
     */
    @Override
    public EvmToolComponent build() {
      // Each missing required input fails here with an IllegalStateException naming its class,
      // before any provider exists.
      Preconditions.checkBuilderRequirement(
          evmToolCommandOptionsModule, EvmToolCommandOptionsModule.class);
      Preconditions.checkBuilderRequirement(genesisFileModule, GenesisFileModule.class);
      // A DataStoreModule created here is reachable only through the component, so its close()
      // cannot be called from outside. EvmToolCommand passes its own module so that it can close
      // the databases.
      if (dataStoreModule == null) {
        this.dataStoreModule = new DataStoreModule();
      }
      Preconditions.checkBuilderRequirement(besuConfiguration, BesuConfiguration.class);
      Preconditions.checkBuilderRequirement(metricsConfiguration, MetricsConfiguration.class);
      Preconditions.checkBuilderRequirement(keyValueStorageName, String.class);
      // BlockchainModule and MetricsSystemModule hold no builder input, so a fresh one is made for
      // every component.
      return new EvmToolComponentImpl(
          new BlockchainModule(),
          dataStoreModule,
          evmToolCommandOptionsModule,
          genesisFileModule,
          new MetricsSystemModule(),
          besuConfiguration,
          metricsConfiguration,
          keyValueStorageName);
    }
  }

  /**
   * Keeps one provider per binding. The fields are assigned only in initialize, and the fork's
   * options module is kept directly because getFork uses no provider.
   */
  private static final class EvmToolComponentImpl implements EvmToolComponent {
    private final EvmToolCommandOptionsModule evmToolCommandOptionsModule;

    private Provider<GenesisConfig> provideGenesisConfigProvider;

    private Provider<GenesisState> provideGenesisStateProvider;

    private Provider<Bytes32> provideStateRootProvider;

    private Provider<String> keyValueStorageNameProvider;

    private Provider<BesuConfiguration> besuConfigurationProvider;

    private Provider<WorldStateStorageCoordinator> provideWorldStateStorageCoordinatorProvider;

    private Provider<MetricsConfiguration> metricsConfigurationProvider;

    private Provider<MetricsSystem> provideMetricsSystemProvider;

    private Provider<KeyValueStorage> provideWorldStatePreimageKeyValueStorageProvider;

    private Provider<WorldStatePreimageStorage> provideWorldStatePreimageStorageProvider;

    private Provider<EvmConfiguration> provideEvmConfigurationProvider;

    private Provider<MutableWorldState> getMutableWorldStateProvider;

    private Provider<WorldUpdater> provideWorldUpdaterProvider;

    private EvmToolComponentImpl(
        BlockchainModule blockchainModuleParam,
        DataStoreModule dataStoreModuleParam,
        EvmToolCommandOptionsModule evmToolCommandOptionsModuleParam,
        GenesisFileModule genesisFileModuleParam,
        MetricsSystemModule metricsSystemModuleParam,
        BesuConfiguration besuConfigurationParam,
        MetricsConfiguration metricsConfigurationParam,
        String keyValueStorageNameParam) {
      // Must be assigned before getFork can run. initialize does not keep this module in a field
      // of its own.
      this.evmToolCommandOptionsModule = evmToolCommandOptionsModuleParam;
      initialize(
          blockchainModuleParam,
          dataStoreModuleParam,
          evmToolCommandOptionsModuleParam,
          genesisFileModuleParam,
          metricsSystemModuleParam,
          besuConfigurationParam,
          metricsConfigurationParam,
          keyValueStorageNameParam);
    }

    /**
     * The assignments must stay in this order. Each create call captures the current value of the
     * provider fields it is given, so a field read before it is assigned would leave a null
     * dependency inside a factory.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize(
        final BlockchainModule blockchainModuleParam,
        final DataStoreModule dataStoreModuleParam,
        final EvmToolCommandOptionsModule evmToolCommandOptionsModuleParam,
        final GenesisFileModule genesisFileModuleParam,
        final MetricsSystemModule metricsSystemModuleParam,
        final BesuConfiguration besuConfigurationParam,
        final MetricsConfiguration metricsConfigurationParam,
        final String keyValueStorageNameParam) {
      // Dependencies come first; nothing is built until the first get() of a binding.
      this.provideGenesisConfigProvider =
          DoubleCheck.provider(
              GenesisFileModule_ProvideGenesisConfigFactory.create(genesisFileModuleParam));
      // DoubleCheck builds the value on the first get() and returns that same instance on every
      // later call. This is how singleton scope is kept across the graph.
      this.provideGenesisStateProvider =
          DoubleCheck.provider(
              GenesisFileModule_ProvideGenesisStateFactory.create(
                  genesisFileModuleParam, provideGenesisConfigProvider));
      // Depends on the genesis state, so resolving the state root may first read and build the
      // genesis.
      this.provideStateRootProvider =
          DoubleCheck.provider(
              EvmToolCommandOptionsModule_ProvideStateRootFactory.create(
                  evmToolCommandOptionsModuleParam, provideGenesisStateProvider));
      // The storage name is not checked here. A name other than DataStoreModule.ROCKSDB fails only
      // when a storage binding is first resolved, with an IllegalArgumentException.
      this.keyValueStorageNameProvider = InstanceFactory.create(keyValueStorageNameParam);
      this.besuConfigurationProvider = InstanceFactory.create(besuConfigurationParam);
      // Its first get() opens the world-state RocksDB database under the storage path's
      // world-state directory.
      this.provideWorldStateStorageCoordinatorProvider =
          DoubleCheck.provider(
              DataStoreModule_ProvideWorldStateStorageCoordinatorFactory.create(
                  dataStoreModuleParam, keyValueStorageNameProvider, besuConfigurationProvider));
      this.metricsConfigurationProvider = InstanceFactory.create(metricsConfigurationParam);
      this.provideMetricsSystemProvider =
          DoubleCheck.provider(
              MetricsSystemModule_ProvideMetricsSystemFactory.create(
                  metricsSystemModuleParam, metricsConfigurationProvider));
      // Needs the metrics system, so resolving preimage storage also builds the metrics system
      // from the metrics configuration.
      this.provideWorldStatePreimageKeyValueStorageProvider =
          DoubleCheck.provider(
              DataStoreModule_ProvideWorldStatePreimageKeyValueStorageFactory.create(
                  dataStoreModuleParam,
                  keyValueStorageNameProvider,
                  besuConfigurationProvider,
                  provideMetricsSystemProvider));
      // Comes before getMutableWorldStateProvider because that factory takes this provider as an
      // argument.
      this.provideWorldStatePreimageStorageProvider =
          DoubleCheck.provider(
              BlockchainModule_ProvideWorldStatePreimageStorageFactory.create(
                  blockchainModuleParam, provideWorldStatePreimageKeyValueStorageProvider));
      this.provideEvmConfigurationProvider =
          DoubleCheck.provider(
              EvmToolCommandOptionsModule_ProvideEvmConfigurationFactory.create(
                  evmToolCommandOptionsModuleParam));
      // The first get() resolves all six dependencies. That includes opening the preimage
      // database, even though BlockchainModule does not read it. It then writes the genesis and
      // checks the root.
      this.getMutableWorldStateProvider =
          DoubleCheck.provider(
              BlockchainModule_GetMutableWorldStateFactory.create(
                  blockchainModuleParam,
                  provideStateRootProvider,
                  provideWorldStateStorageCoordinatorProvider,
                  provideWorldStatePreimageStorageProvider,
                  provideGenesisStateProvider,
                  keyValueStorageNameProvider,
                  provideEvmConfigurationProvider));
      // Shares the cached world state, so the updater always reads the same StoredState as
      // getMutableWorldState.
      this.provideWorldUpdaterProvider =
          DoubleCheck.provider(
              BlockchainModule_ProvideWorldUpdaterFactory.create(
                  blockchainModuleParam, getMutableWorldStateProvider));
    }

    @Override
    public MutableWorldState getMutableWorldState() {
      // On the first call this may throw the IllegalArgumentException for a state root mismatch.
      // DoubleCheck caches nothing after a failure, so a later call tries again.
      return getMutableWorldStateProvider.get();
    }

    @Override
    public WorldUpdater getWorldUpdater() {
      // Resolving the updater first resolves the world state, so the genesis is written even when
      // only the updater is wanted.
      return provideWorldUpdaterProvider.get();
    }

    @Override
    public Optional<String> getFork() {
      // Unscoped: the module is asked on every call.
      return EvmToolCommandOptionsModule_ProvideForkFactory.provideFork(
          evmToolCommandOptionsModule);
    }
  }
}
