/*
 * Supplies the state root for injection by taking the genesis state from its provider and passing
 * it with the options module to the module's provideStateRoot. get() and the static
 * provideStateRoot both reach the module through that one static method.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.chain.GenesisState;

/** Factory for the Named state root binding; the component keeps the single instance. */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class EvmToolCommandOptionsModule_ProvideStateRootFactory implements Factory<Bytes32> {
  private final EvmToolCommandOptionsModule module;

  private final Provider<GenesisState> genesisStateProvider;

  public EvmToolCommandOptionsModule_ProvideStateRootFactory(EvmToolCommandOptionsModule module, Provider<GenesisState> genesisStateProvider) {
    this.module = module;
    this.genesisStateProvider = genesisStateProvider;
  }

  @Override
  public Bytes32 get() {
    // The genesis state is fetched before the module looks at its own option, so the genesis state
    // is built even when a state root was given on the command line.
    return provideStateRoot(module, genesisStateProvider.get());
  }

  public static EvmToolCommandOptionsModule_ProvideStateRootFactory create(EvmToolCommandOptionsModule module, Provider<GenesisState> genesisStateProvider) {
    return new EvmToolCommandOptionsModule_ProvideStateRootFactory(module, genesisStateProvider);
  }

  public static Bytes32 provideStateRoot(EvmToolCommandOptionsModule instance, GenesisState genesisState) {
    // A null result from the module fails here with a NullPointerException instead of being
    // injected.
    return Preconditions.checkNotNullFromProvides(instance.provideStateRoot(genesisState));
  }
}
