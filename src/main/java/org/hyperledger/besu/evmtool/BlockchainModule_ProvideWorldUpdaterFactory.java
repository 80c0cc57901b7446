/*
 * Supplies a WorldUpdater for injection by taking a MutableWorldState from its provider and
 * handing it to BlockchainModule.provideWorldUpdater, rejecting a null result.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.ethereum.core.MutableWorldState;
import org.hyperledger.besu.evm.worldstate.WorldUpdater;

/**
 * Like the world state factory, this records singleton scope only as metadata and keeps no cached
 * updater.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class BlockchainModule_ProvideWorldUpdaterFactory implements Factory<WorldUpdater> {
  private final BlockchainModule module;

  private final Provider<MutableWorldState> mutableWorldStateProvider;

  public BlockchainModule_ProvideWorldUpdaterFactory(BlockchainModule module,
      Provider<MutableWorldState> mutableWorldStateProvider) {
    this.module = module;
    this.mutableWorldStateProvider = mutableWorldStateProvider;
  }

  @Override
  public WorldUpdater get() {
    // Each call pulls a world state from its provider first, so it also triggers that provider's
    // work, and then asks the module for an updater.
    return provideWorldUpdater(module, mutableWorldStateProvider.get());
  }

  public static BlockchainModule_ProvideWorldUpdaterFactory create(BlockchainModule module,
      javax.inject.Provider<MutableWorldState> mutableWorldStateProvider) {
    // Wraps the javax.inject provider into the Dagger Provider type that the constructor requires.
    return new BlockchainModule_ProvideWorldUpdaterFactory(module, Providers.asDaggerProvider(mutableWorldStateProvider));
  }

  public static BlockchainModule_ProvideWorldUpdaterFactory create(BlockchainModule module,
      Provider<MutableWorldState> mutableWorldStateProvider) {
    return new BlockchainModule_ProvideWorldUpdaterFactory(module, mutableWorldStateProvider);
  }

  public static WorldUpdater provideWorldUpdater(BlockchainModule instance,
      MutableWorldState mutableWorldState) {
    // A null updater from the module raises a NullPointerException here instead of being injected.
    return Preconditions.checkNotNullFromProvides(instance.provideWorldUpdater(mutableWorldState));
  }
}
