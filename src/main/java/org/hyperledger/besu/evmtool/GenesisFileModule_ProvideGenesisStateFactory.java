/*
 * Turns the genesis config into the genesis state: get() pulls the config from its provider and
 * passes it with the module to provideGenesisState, which calls the module. The config provider is
 * the only dependency, so the genesis file is read through it before any state is built.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.ethereum.chain.GenesisState;

/** Factory for the GenesisState binding; the component keeps the single instance. */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class GenesisFileModule_ProvideGenesisStateFactory implements Factory<GenesisState> {
  private final GenesisFileModule module;

  private final Provider<GenesisConfig> genesisConfigProvider;

  public GenesisFileModule_ProvideGenesisStateFactory(GenesisFileModule module, Provider<GenesisConfig> genesisConfigProvider) {
    this.module = module;
    this.genesisConfigProvider = genesisConfigProvider;
  }

  @Override
  public GenesisState get() {
    // Each call asks the provider again, so without the component's scoping the genesis file would
    // be parsed once per call.
    return provideGenesisState(module, genesisConfigProvider.get());
  }

  public static GenesisFileModule_ProvideGenesisStateFactory create(GenesisFileModule module, Provider<GenesisConfig> genesisConfigProvider) {
    return new GenesisFileModule_ProvideGenesisStateFactory(module, genesisConfigProvider);
  }

  public static GenesisState provideGenesisState(GenesisFileModule instance, GenesisConfig genesisConfig) {
    // A null state from the module is refused here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideGenesisState(genesisConfig));
  }
}
