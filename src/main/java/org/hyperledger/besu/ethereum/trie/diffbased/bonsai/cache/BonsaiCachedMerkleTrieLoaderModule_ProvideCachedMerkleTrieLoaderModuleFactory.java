/*
 * Supplies loaders for injection: get() takes a metrics system from the stored provider and passes
 * it, with the stored module, to the static provideCachedMerkleTrieLoaderModule. That method calls
 * the module's provides method and checks that the result is not null. The two create overloads
 * differ only in the kind of provider they accept.
 */
package org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.metrics.ObservableMetricsSystem;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory
    implements Factory<BonsaiCachedMerkleTrieLoader> {
  private final BonsaiCachedMerkleTrieLoaderModule module;

  private final Provider<ObservableMetricsSystem> metricsSystemProvider;

  public BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory(
      BonsaiCachedMerkleTrieLoaderModule module,
      Provider<ObservableMetricsSystem> metricsSystemProvider) {
    this.module = module;
    this.metricsSystemProvider = metricsSystemProvider;
  }

  @Override
  public BonsaiCachedMerkleTrieLoader get() {
    // Each call fetches the metrics system again and asks the module again, so no loader is kept
    // between calls.
    return provideCachedMerkleTrieLoaderModule(module, metricsSystemProvider.get());
  }

  public static BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory create(
      BonsaiCachedMerkleTrieLoaderModule module,
      javax.inject.Provider<ObservableMetricsSystem> metricsSystemProvider) {
    // Wraps the javax.inject provider into Dagger's Provider type, so both overloads build the
    // same field type.
    return new BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory(
        module, Providers.asDaggerProvider(metricsSystemProvider));
  }

  public static BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory create(
      BonsaiCachedMerkleTrieLoaderModule module,
      Provider<ObservableMetricsSystem> metricsSystemProvider) {
    return new BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory(
        module, metricsSystemProvider);
  }

  public static BonsaiCachedMerkleTrieLoader provideCachedMerkleTrieLoaderModule(
      BonsaiCachedMerkleTrieLoaderModule instance, ObservableMetricsSystem metricsSystem) {
    // Throws if the module returns null, so get() never hands out a null loader.
    return Preconditions.checkNotNullFromProvides(
        instance.provideCachedMerkleTrieLoaderModule(metricsSystem));
  }
}
