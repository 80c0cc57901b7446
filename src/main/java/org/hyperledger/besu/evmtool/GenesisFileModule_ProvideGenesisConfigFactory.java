/*
 * Hands out the GenesisConfig read from the module's genesis file. get() and the static
 * provideGenesisConfig both call the module, so each call on this factory reads the file again
 * unless the component holds the result.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.config.GenesisConfig;

/** Factory for the GenesisConfig binding; the component keeps the single instance. */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class GenesisFileModule_ProvideGenesisConfigFactory implements Factory<GenesisConfig> {
  private final GenesisFileModule module;

  public GenesisFileModule_ProvideGenesisConfigFactory(GenesisFileModule module) {
    this.module = module;
  }

  @Override
  public GenesisConfig get() {
    return provideGenesisConfig(module);
  }

  public static GenesisFileModule_ProvideGenesisConfigFactory create(GenesisFileModule module) {
    return new GenesisFileModule_ProvideGenesisConfigFactory(module);
  }

  public static GenesisConfig provideGenesisConfig(GenesisFileModule instance) {
    // A null config fails here with a NullPointerException, while a read error from the module
    // passes through unchanged.
    return Preconditions.checkNotNullFromProvides(instance.provideGenesisConfig());
  }
}
