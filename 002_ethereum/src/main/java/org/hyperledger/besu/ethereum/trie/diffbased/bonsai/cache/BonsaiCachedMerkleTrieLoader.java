package org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache;

import org.hyperledger.besu.metrics.ObservableMetricsSystem;

/**
 * Preloads the trie nodes that Bonsai world-state updates will touch. For now it only holds the
 * metrics system it will report to; the loading comes with its first user.
 */
public class BonsaiCachedMerkleTrieLoader {

  private final ObservableMetricsSystem metricsSystem;

  /**
   * Creates a loader.
   *
   * @param metricsSystem the metrics system the loader reports to
   */
  public BonsaiCachedMerkleTrieLoader(final ObservableMetricsSystem metricsSystem) {
    this.metricsSystem = metricsSystem;
  }
}
