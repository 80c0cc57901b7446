/*
 * Supplies the EvmConfiguration for injection by asking EvmToolCommandOptionsModule for it; no
 * other inputs are involved. The Singleton scope is recorded as metadata only, because get() calls
 * the module every time.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.evm.internal.EvmConfiguration;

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
public final class EvmToolCommandOptionsModule_ProvideEvmConfigurationFactory
    implements Factory<EvmConfiguration> {
  private final EvmToolCommandOptionsModule module;

  public EvmToolCommandOptionsModule_ProvideEvmConfigurationFactory(
      EvmToolCommandOptionsModule module) {
    this.module = module;
  }

  @Override
  public EvmConfiguration get() {
    return provideEvmConfiguration(module);
  }

  // Equivalent to calling the constructor directly.
  public static EvmToolCommandOptionsModule_ProvideEvmConfigurationFactory create(
      EvmToolCommandOptionsModule module) {
    return new EvmToolCommandOptionsModule_ProvideEvmConfigurationFactory(module);
  }

  // Throws if the module returns null, so get() returns a configuration or fails.
  public static EvmConfiguration provideEvmConfiguration(EvmToolCommandOptionsModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideEvmConfiguration());
  }
}
