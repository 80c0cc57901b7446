package org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache;

import dagger.Module;
import dagger.Provides;

import org.hyperledger.besu.metrics.ObservableMetricsSystem;

/** Provides the Bonsai trie-node loader; each request gets a new one. */
@Module
public class BonsaiCachedMerkleTrieLoaderModule {

  /** Creates the module; it holds no state. */
  public BonsaiCachedMerkleTrieLoaderModule() {}

  @Provides
  BonsaiCachedMerkleTrieLoader provideCachedMerkleTrieLoaderModule(
      final ObservableMetricsSystem metricsSystem) {
    return new BonsaiCachedMerkleTrieLoader();
  }
}
