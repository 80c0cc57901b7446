/*
 * Supplies the ObservableMetricsSystem by reading the metrics configuration from its provider and
 * calling the module. The module returns either a no-op system or a Prometheus system whose HTTP
 * server it has already started. Because that server starts inside the module call, each call to
 * get() that is not cached by the component would start another one.
 */
package org.hyperledger.besu.metrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class MetricsSystemModule_ProvideObservableMetricsSystemFactory
    implements Factory<ObservableMetricsSystem> {
  private final MetricsSystemModule module;

  private final Provider<MetricsConfiguration> metricsConfigProvider;

  public MetricsSystemModule_ProvideObservableMetricsSystemFactory(MetricsSystemModule module,
      Provider<MetricsConfiguration> metricsConfigProvider) {
    this.module = module;
    this.metricsConfigProvider = metricsConfigProvider;
  }

  @Override
  public ObservableMetricsSystem get() {
    return provideObservableMetricsSystem(module, metricsConfigProvider.get());
  }

  /**
   * Takes a javax.inject provider and wraps it with Providers.asDaggerProvider, so callers holding
   * that provider type reach the same constructor.
   */
  public static MetricsSystemModule_ProvideObservableMetricsSystemFactory create(
      MetricsSystemModule module, javax.inject.Provider<MetricsConfiguration> metricsConfigProvider) {
    return new MetricsSystemModule_ProvideObservableMetricsSystemFactory(module,
        Providers.asDaggerProvider(metricsConfigProvider));
  }

  public static MetricsSystemModule_ProvideObservableMetricsSystemFactory create(
      MetricsSystemModule module, Provider<MetricsConfiguration> metricsConfigProvider) {
    return new MetricsSystemModule_ProvideObservableMetricsSystemFactory(module,
        metricsConfigProvider);
  }

  public static ObservableMetricsSystem provideObservableMetricsSystem(MetricsSystemModule instance,
      MetricsConfiguration metricsConfig) {
    // A null system fails with a NullPointerException, while an UncheckedIOException from binding
    // the port passes through.
    return Preconditions.checkNotNullFromProvides(
        instance.provideObservableMetricsSystem(metricsConfig));
  }
}
