/*
 * Supplies the fork name as an Optional<String> by delegating to
 * EvmToolCommandOptionsModule.provideFork. The empty ScopeMetadata marks the binding as unscoped,
 * and the annotations record a Named qualifier.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.Optional;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
  "unchecked",
  "rawtypes",
  "CheckReturnValue",
  "NullAway",
  "PreferJavaTimeOverload"
})
public final class EvmToolCommandOptionsModule_ProvideForkFactory
    implements Factory<Optional<String>> {
  private final EvmToolCommandOptionsModule module;

  public EvmToolCommandOptionsModule_ProvideForkFactory(EvmToolCommandOptionsModule module) {
    this.module = module;
  }

  @Override
  public Optional<String> get() {
    return provideFork(module);
  }

  public static EvmToolCommandOptionsModule_ProvideForkFactory create(
      EvmToolCommandOptionsModule module) {
    return new EvmToolCommandOptionsModule_ProvideForkFactory(module);
  }

  public static Optional<String> provideFork(EvmToolCommandOptionsModule instance) {
    // The Optional itself must not be null or an exception is thrown; an empty Optional passes
    // through unchanged.
    return Preconditions.checkNotNullFromProvides(instance.provideFork());
  }
}
