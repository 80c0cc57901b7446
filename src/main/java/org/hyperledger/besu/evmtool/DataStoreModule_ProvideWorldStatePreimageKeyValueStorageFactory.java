/*
 * Supplies the world-state preimage KeyValueStorage for injection by passing a storage name, a
 * BesuConfiguration and a MetricsSystem to
 * DataStoreModule.provideWorldStatePreimageKeyValueStorage. It has the same shape as the
 * variables-storage factory beside it and differs only in which module method it calls. The three
 * providers are held unresolved and are queried on every get(), so the factory keeps no storage of
 * its own between calls. The Singleton scope and Named qualifier appear only as annotation
 * metadata here.
 */
package org.hyperledger.besu.evmtool;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.plugin.services.BesuConfiguration;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorage;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
  "unchecked",
  "rawtypes",
  "CheckReturnValue",
  "NullAway",
  "PreferJavaTimeOverload"
})
public final class DataStoreModule_ProvideWorldStatePreimageKeyValueStorageFactory
    implements Factory<KeyValueStorage> {
  // Module instance that does the construction on each get().
  private final DataStoreModule module;

  private final Provider<String> keyValueStorageNameProvider;

  private final Provider<BesuConfiguration> commonConfigurationProvider;

  private final Provider<MetricsSystem> metricsSystemProvider;

  // Saves the providers without invoking them, so building this object resolves no dependency.
  public DataStoreModule_ProvideWorldStatePreimageKeyValueStorageFactory(
      DataStoreModule module,
      Provider<String> keyValueStorageNameProvider,
      Provider<BesuConfiguration> commonConfigurationProvider,
      Provider<MetricsSystem> metricsSystemProvider) {
    this.module = module;
    this.keyValueStorageNameProvider = keyValueStorageNameProvider;
    this.commonConfigurationProvider = commonConfigurationProvider;
    this.metricsSystemProvider = metricsSystemProvider;
  }

  @Override
  public KeyValueStorage get() {
    // Providers are called in argument order: name, then configuration, then metrics.
    return provideWorldStatePreimageKeyValueStorage(
        module,
        keyValueStorageNameProvider.get(),
        commonConfigurationProvider.get(),
        metricsSystemProvider.get());
  }

  // Overload for javax.inject providers; each one is adapted with Providers.asDaggerProvider
  // before it is stored.
  public static DataStoreModule_ProvideWorldStatePreimageKeyValueStorageFactory create(
      DataStoreModule module,
      javax.inject.Provider<String> keyValueStorageNameProvider,
      javax.inject.Provider<BesuConfiguration> commonConfigurationProvider,
      javax.inject.Provider<MetricsSystem> metricsSystemProvider) {
    return new DataStoreModule_ProvideWorldStatePreimageKeyValueStorageFactory(
        module,
        Providers.asDaggerProvider(keyValueStorageNameProvider),
        Providers.asDaggerProvider(commonConfigurationProvider),
        Providers.asDaggerProvider(metricsSystemProvider));
  }

  // Overload for Dagger Providers, which are passed straight to the constructor.
  public static DataStoreModule_ProvideWorldStatePreimageKeyValueStorageFactory create(
      DataStoreModule module,
      Provider<String> keyValueStorageNameProvider,
      Provider<BesuConfiguration> commonConfigurationProvider,
      Provider<MetricsSystem> metricsSystemProvider) {
    return new DataStoreModule_ProvideWorldStatePreimageKeyValueStorageFactory(
        module, keyValueStorageNameProvider, commonConfigurationProvider, metricsSystemProvider);
  }

  public static KeyValueStorage provideWorldStatePreimageKeyValueStorage(
      DataStoreModule instance,
      String keyValueStorageName,
      BesuConfiguration commonConfiguration,
      MetricsSystem metricsSystem) {
    // A null from the module method raises an exception here instead of reaching callers of get().
    return Preconditions.checkNotNullFromProvides(
        instance.provideWorldStatePreimageKeyValueStorage(
            keyValueStorageName, commonConfiguration, metricsSystem));
  }
}
