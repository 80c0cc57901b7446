/*
 * Builds the variables KeyValueStorage for injection. It takes a storage name, a BesuConfiguration
 * and a MetricsSystem from three providers and hands them to
 * DataStoreModule.provideVariablesKeyValueStorage. The class holds only the fields its constructor
 * sets. Each get() queries the providers afresh and calls the module again, so any reuse of the
 * storage has to come from outside this class. The annotations record a Singleton scope and a
 * Named qualifier as metadata, and a null from the module is rejected rather than passed on.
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
public final class DataStoreModule_ProvideVariablesKeyValueStorageFactory
    implements Factory<KeyValueStorage> {
  // Module that builds the storage; the same instance serves every get().
  private final DataStoreModule module;

  private final Provider<String> keyValueStorageNameProvider;

  private final Provider<BesuConfiguration> commonConfigurationProvider;

  private final Provider<MetricsSystem> metricsSystemProvider;

  // Only stores the providers; nothing is resolved until get() runs.
  public DataStoreModule_ProvideVariablesKeyValueStorageFactory(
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
    // Java evaluates arguments left to right, so the name provider is queried first, then the
    // configuration provider, then the metrics provider.
    return provideVariablesKeyValueStorage(
        module,
        keyValueStorageNameProvider.get(),
        commonConfigurationProvider.get(),
        metricsSystemProvider.get());
  }

  // Accepts javax.inject providers and wraps each with Providers.asDaggerProvider, so the instance
  // only ever holds Dagger Provider types.
  public static DataStoreModule_ProvideVariablesKeyValueStorageFactory create(
      DataStoreModule module,
      javax.inject.Provider<String> keyValueStorageNameProvider,
      javax.inject.Provider<BesuConfiguration> commonConfigurationProvider,
      javax.inject.Provider<MetricsSystem> metricsSystemProvider) {
    return new DataStoreModule_ProvideVariablesKeyValueStorageFactory(
        module,
        Providers.asDaggerProvider(keyValueStorageNameProvider),
        Providers.asDaggerProvider(commonConfigurationProvider),
        Providers.asDaggerProvider(metricsSystemProvider));
  }

  // Accepts providers that are already Dagger Providers and stores them as given.
  public static DataStoreModule_ProvideVariablesKeyValueStorageFactory create(
      DataStoreModule module,
      Provider<String> keyValueStorageNameProvider,
      Provider<BesuConfiguration> commonConfigurationProvider,
      Provider<MetricsSystem> metricsSystemProvider) {
    return new DataStoreModule_ProvideVariablesKeyValueStorageFactory(
        module, keyValueStorageNameProvider, commonConfigurationProvider, metricsSystemProvider);
  }

  public static KeyValueStorage provideVariablesKeyValueStorage(
      DataStoreModule instance,
      String keyValueStorageName,
      BesuConfiguration commonConfiguration,
      MetricsSystem metricsSystem) {
    // checkNotNullFromProvides throws if the module returns null, so get() either yields a storage
    // or fails.
    return Preconditions.checkNotNullFromProvides(
        instance.provideVariablesKeyValueStorage(
            keyValueStorageName, commonConfiguration, metricsSystem));
  }
}
