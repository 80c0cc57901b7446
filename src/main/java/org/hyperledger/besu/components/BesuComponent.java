package org.hyperledger.besu.components;

import dagger.Component;

import javax.inject.Named;
import javax.inject.Singleton;

import org.hyperledger.besu.cli.BesuCommand;
import org.hyperledger.besu.ethereum.eth.transactions.BlobCache;
import org.hyperledger.besu.ethereum.eth.transactions.BlobCacheModule;
import org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache.BonsaiCachedMerkleTrieLoader;
import org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache.BonsaiCachedMerkleTrieLoaderModule;
import org.hyperledger.besu.metrics.MetricsSystemModule;
import org.hyperledger.besu.metrics.ObservableMetricsSystem;
import org.hyperledger.besu.services.BesuPluginContextImpl;
import org.slf4j.Logger;

/** The node's object graph: the command and the long-lived parts it and the node share. */
@Singleton
@Component(
    modules = {
      BesuCommandModule.class,
      MetricsSystemModule.class,
      BonsaiCachedMerkleTrieLoaderModule.class,
      BesuPluginContextModule.class,
      BlobCacheModule.class
    })
public interface BesuComponent {

  /**
   * The command that reads the command line and runs the node.
   *
   * @return the command
   */
  BesuCommand getBesuCommand();

  /**
   * A new Bonsai trie-node loader.
   *
   * @return the loader
   */
  BonsaiCachedMerkleTrieLoader getCachedMerkleTrieLoader();

  /**
   * The metrics system; only ask once the command line has been read, as its settings come from it.
   *
   * @return the metrics system
   */
  ObservableMetricsSystem getObservableMetricsSystem();

  /**
   * The logger of the command.
   *
   * @return the logger
   */
  @Named(BesuCommandModule.COMMAND_LOGGER)
  Logger getBesuCommandLogger();

  /**
   * The plugin context with the node's services.
   *
   * @return the plugin context
   */
  BesuPluginContextImpl getBesuPluginContext();

  /**
   * The blob cache.
   *
   * @return the blob cache
   */
  BlobCache getBlobCache();
}
