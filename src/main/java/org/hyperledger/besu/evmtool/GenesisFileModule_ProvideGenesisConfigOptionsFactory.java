package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.config.GenesisConfigOptions;

/**
 * Derives GenesisConfigOptions from a GenesisConfig. get() resolves the GenesisConfig provider and
 * passes the value to GenesisFileModule.provideGenesisConfigOptions, which does the actual
 * conversion. The provider is held unresolved, so the GenesisConfig is not requested until get()
 * is called.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
  "unchecked",
  "rawtypes",
  "CheckReturnValue",
  "NullAway",
  "PreferJavaTimeOverload"
})
public final class GenesisFileModule_ProvideGenesisConfigOptionsFactory
    implements Factory<GenesisConfigOptions> {
  private final GenesisFileModule module;

  private final Provider<GenesisConfig> genesisConfigProvider;

  // Stores the module and the GenesisConfig provider without calling either.
  public GenesisFileModule_ProvideGenesisConfigOptionsFactory(
      GenesisFileModule module, Provider<GenesisConfig> genesisConfigProvider) {
    this.module = module;
    this.genesisConfigProvider = genesisConfigProvider;
  }

  @Override
  public GenesisConfigOptions get() {
    // Queries genesisConfigProvider on every call, then hands its value to the module.
    return provideGenesisConfigOptions(module, genesisConfigProvider.get());
  }

  // Overload for a javax.inject provider, wrapped with Providers.asDaggerProvider before storage.
  public static GenesisFileModule_ProvideGenesisConfigOptionsFactory create(
      GenesisFileModule module, javax.inject.Provider<GenesisConfig> genesisConfigProvider) {
    return new GenesisFileModule_ProvideGenesisConfigOptionsFactory(
        module, Providers.asDaggerProvider(genesisConfigProvider));
  }

  // Overload for a Dagger Provider, stored unchanged.
  public static GenesisFileModule_ProvideGenesisConfigOptionsFactory create(
      GenesisFileModule module, Provider<GenesisConfig> genesisConfigProvider) {
    return new GenesisFileModule_ProvideGenesisConfigOptionsFactory(
        module, genesisConfigProvider);
  }

  public static GenesisConfigOptions provideGenesisConfigOptions(
      GenesisFileModule instance, GenesisConfig genesisConfig) {
    // A null result from the module raises an exception, so callers never see null options.
    return Preconditions.checkNotNullFromProvides(
        instance.provideGenesisConfigOptions(genesisConfig));
  }
}
