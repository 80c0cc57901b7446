/*
 * Wires the Besu object graph for Dagger. Builder collects up to five module instances, fills in
 * defaults for any not given, and hands them to BesuComponentImpl. BesuComponentImpl turns them
 * into a chain of lazily built singleton providers: plugin configuration feeds the plugin context,
 * which together with the command logger yields the BesuCommand. From there the chain runs to the
 * metrics configuration, the observable metrics system and finally the Bonsai trie loader. The
 * blob cache stands apart from that chain. Nothing is built until a getter is first called.
 */
package org.hyperledger.besu.components;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import org.hyperledger.besu.cli.BesuCommand;
import org.hyperledger.besu.ethereum.eth.transactions.BlobCache;
import org.hyperledger.besu.ethereum.eth.transactions.BlobCacheModule;
import org.hyperledger.besu.ethereum.eth.transactions.BlobCacheModule_ProvideBlobCacheFactory;
import org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache.BonsaiCachedMerkleTrieLoader;
import org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache.BonsaiCachedMerkleTrieLoaderModule;
import org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache.BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory;
import org.hyperledger.besu.metrics.MetricsSystemModule;
import org.hyperledger.besu.metrics.MetricsSystemModule_ProvideObservableMetricsSystemFactory;
import org.hyperledger.besu.metrics.ObservableMetricsSystem;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.services.BesuConfigurationImpl;
import org.hyperledger.besu.services.BesuPluginContextImpl;
import org.slf4j.Logger;

@DaggerGenerated
public final class DaggerBesuComponent {
  private DaggerBesuComponent() {}

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut that uses every default module; it is equivalent to builder().build().
   */
  public static BesuComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private BesuCommandModule besuCommandModule;

    private MetricsSystemModule metricsSystemModule;

    private BonsaiCachedMerkleTrieLoaderModule bonsaiCachedMerkleTrieLoaderModule;

    private BesuPluginContextModule besuPluginContextModule;

    private BlobCacheModule blobCacheModule;

    private Builder() {}

    public Builder besuCommandModule(BesuCommandModule besuCommandModule) {
      // Each setter rejects null with NullPointerException, so a module left unset is recognised
      // in build() by its field still being null.
      this.besuCommandModule = Preconditions.checkNotNull(besuCommandModule);
      return this;
    }

    public Builder metricsSystemModule(MetricsSystemModule metricsSystemModule) {
      this.metricsSystemModule = Preconditions.checkNotNull(metricsSystemModule);
      return this;
    }

    public Builder bonsaiCachedMerkleTrieLoaderModule(
        BonsaiCachedMerkleTrieLoaderModule bonsaiCachedMerkleTrieLoaderModule) {
      this.bonsaiCachedMerkleTrieLoaderModule =
          Preconditions.checkNotNull(bonsaiCachedMerkleTrieLoaderModule);
      return this;
    }

    public Builder besuPluginContextModule(BesuPluginContextModule besuPluginContextModule) {
      this.besuPluginContextModule = Preconditions.checkNotNull(besuPluginContextModule);
      return this;
    }

    public Builder blobCacheModule(BlobCacheModule blobCacheModule) {
      this.blobCacheModule = Preconditions.checkNotNull(blobCacheModule);
      return this;
    }

    /**
     * A module that was never set is replaced by one made with its no-argument constructor, so
     * build() succeeds even when no setters were called. Calling build() twice on one builder
     * shares the same module instances between both components.
     */
    public BesuComponent build() {
      if (besuCommandModule == null) {
        this.besuCommandModule = new BesuCommandModule();
      }
      if (metricsSystemModule == null) {
        this.metricsSystemModule = new MetricsSystemModule();
      }
      if (bonsaiCachedMerkleTrieLoaderModule == null) {
        this.bonsaiCachedMerkleTrieLoaderModule = new BonsaiCachedMerkleTrieLoaderModule();
      }
      if (besuPluginContextModule == null) {
        this.besuPluginContextModule = new BesuPluginContextModule();
      }
      if (blobCacheModule == null) {
        this.blobCacheModule = new BlobCacheModule();
      }
      return new BesuComponentImpl(
          besuCommandModule,
          metricsSystemModule,
          bonsaiCachedMerkleTrieLoaderModule,
          besuPluginContextModule,
          blobCacheModule);
    }
  }

  /**
   * One instance holds one set of singletons: separate components built from the builder do not
   * share providers.
   */
  private static final class BesuComponentImpl implements BesuComponent {
    private final BonsaiCachedMerkleTrieLoaderModule bonsaiCachedMerkleTrieLoaderModule;

    private final BesuComponentImpl besuComponentImpl = this;

    private Provider<BesuConfigurationImpl> provideBesuPluginConfigProvider;

    private Provider<BesuPluginContextImpl> provideBesuPluginContextProvider;

    private Provider<Logger> provideBesuCommandLoggerProvider;

    private Provider<BesuCommand> provideBesuCommandProvider;

    private Provider<MetricsConfiguration> provideMetricsConfigurationProvider;

    private Provider<ObservableMetricsSystem> provideObservableMetricsSystemProvider;

    private Provider<BlobCache> provideBlobCacheProvider;

    private BesuComponentImpl(
        BesuCommandModule besuCommandModuleParam,
        MetricsSystemModule metricsSystemModuleParam,
        BonsaiCachedMerkleTrieLoaderModule bonsaiCachedMerkleTrieLoaderModuleParam,
        BesuPluginContextModule besuPluginContextModuleParam,
        BlobCacheModule blobCacheModuleParam) {

      // Only this module is kept as a field, because getCachedMerkleTrieLoader needs it at call
      // time; the others are consumed in initialize.
      this.bonsaiCachedMerkleTrieLoaderModule = bonsaiCachedMerkleTrieLoaderModuleParam;
      initialize(
          besuCommandModuleParam,
          metricsSystemModuleParam,
          bonsaiCachedMerkleTrieLoaderModuleParam,
          besuPluginContextModuleParam,
          blobCacheModuleParam);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize(
        final BesuCommandModule besuCommandModuleParam,
        final MetricsSystemModule metricsSystemModuleParam,
        final BonsaiCachedMerkleTrieLoaderModule bonsaiCachedMerkleTrieLoaderModuleParam,
        final BesuPluginContextModule besuPluginContextModuleParam,
        final BlobCacheModule blobCacheModuleParam) {

      // Providers are assigned in dependency order because each factory captures the field's
      // current value; moving a line above its dependency would pass null into that factory.
      // DoubleCheck makes each provider compute once and then return the same object to every
      // caller and thread.
      this.provideBesuPluginConfigProvider =
          DoubleCheck.provider(
              BesuPluginContextModule_ProvideBesuPluginConfigFactory.create(
                  besuPluginContextModuleParam));
      this.provideBesuPluginContextProvider =
          DoubleCheck.provider(
              BesuPluginContextModule_ProvideBesuPluginContextFactory.create(
                  besuPluginContextModuleParam, provideBesuPluginConfigProvider));
      this.provideBesuCommandLoggerProvider =
          DoubleCheck.provider(
              BesuCommandModule_ProvideBesuCommandLoggerFactory.create(besuCommandModuleParam));
      // The command factory shares the same context and logger providers as the public getters, so
      // getBesuCommand and getBesuPluginContext expose objects that are wired together.
      this.provideBesuCommandProvider =
          DoubleCheck.provider(
              BesuCommandModule_ProvideBesuCommandFactory.create(
                  besuCommandModuleParam,
                  provideBesuPluginContextProvider,
                  provideBesuCommandLoggerProvider));
      // The metrics configuration is derived from the single BesuCommand instance, so first use of
      // the metrics system also triggers creation of the command, plugin context and logger.
      this.provideMetricsConfigurationProvider =
          DoubleCheck.provider(
              BesuCommandModule_ProvideMetricsConfigurationFactory.create(
                  besuCommandModuleParam, provideBesuCommandProvider));
      // The raw Provider cast is an unchecked conversion, which is why the method suppresses
      // unchecked and rawtypes warnings.
      this.provideObservableMetricsSystemProvider =
          DoubleCheck.provider(
              (Provider)
                  MetricsSystemModule_ProvideObservableMetricsSystemFactory.create(
                      metricsSystemModuleParam, provideMetricsConfigurationProvider));
      // The blob cache depends on no other provider, so it can be built without creating the
      // command or metrics objects.
      this.provideBlobCacheProvider =
          DoubleCheck.provider(
              (Provider) BlobCacheModule_ProvideBlobCacheFactory.create(blobCacheModuleParam));
    }

    @Override
    public BesuCommand getBesuCommand() {
      return provideBesuCommandProvider.get();
    }

    @Override
    public BonsaiCachedMerkleTrieLoader getCachedMerkleTrieLoader() {
      // This getter is not wrapped in DoubleCheck: it calls the module's provide method again on
      // every invocation, reusing only the cached metrics system.
      return BonsaiCachedMerkleTrieLoaderModule_ProvideCachedMerkleTrieLoaderModuleFactory
          .provideCachedMerkleTrieLoaderModule(
              bonsaiCachedMerkleTrieLoaderModule, provideObservableMetricsSystemProvider.get());
    }

    @Override
    public ObservableMetricsSystem getObservableMetricsSystem() {
      return provideObservableMetricsSystemProvider.get();
    }

    @Override
    public Logger getBesuCommandLogger() {
      // Returns the same logger instance that was injected into the BesuCommand.
      return provideBesuCommandLoggerProvider.get();
    }

    @Override
    public BesuPluginContextImpl getBesuPluginContext() {
      return provideBesuPluginContextProvider.get();
    }

    @Override
    public BlobCache getBlobCache() {
      return provideBlobCacheProvider.get();
    }
  }
}
