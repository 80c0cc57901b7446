/*
 * Supplies a MetricsSystem through Dagger's Factory interface: get() reads a MetricsConfiguration
 * from the injected provider and passes it, together with the module, to the static
 * provideMetricsSystem. That method delegates to the module and rejects a null result. The two
 * create overloads build instances from either provider type.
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
import org.hyperledger.besu.plugin.services.MetricsSystem;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class MetricsSystemModule_ProvideMetricsSystemFactory implements Factory<MetricsSystem> {
  private final MetricsSystemModule module;

  private final Provider<MetricsConfiguration> metricsConfigProvider;

  public MetricsSystemModule_ProvideMetricsSystemFactory(MetricsSystemModule module,
      Provider<MetricsConfiguration> metricsConfigProvider) {
    this.module = module;
    this.metricsConfigProvider = metricsConfigProvider;
  }

  @Override
  public MetricsSystem get() {
    // Each call reads the configuration provider and asks the module again, because this class
    // keeps no cached MetricsSystem.
    return provideMetricsSystem(module, metricsConfigProvider.get());
  }

  public static MetricsSystemModule_ProvideMetricsSystemFactory create(MetricsSystemModule module,
      javax.inject.Provider<MetricsConfiguration> metricsConfigProvider) {
    // The javax.inject provider is adapted to Dagger's Provider type so both overloads end in the
    // same constructor.
    return new MetricsSystemModule_ProvideMetricsSystemFactory(module,
        Providers.asDaggerProvider(metricsConfigProvider));
  }

  public static MetricsSystemModule_ProvideMetricsSystemFactory create(MetricsSystemModule module,
      Provider<MetricsConfiguration> metricsConfigProvider) {
    return new MetricsSystemModule_ProvideMetricsSystemFactory(module, metricsConfigProvider);
  }

  public static MetricsSystem provideMetricsSystem(MetricsSystemModule instance,
      MetricsConfiguration metricsConfig) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // get() never yields null.
    return Preconditions.checkNotNullFromProvides(instance.provideMetricsSystem(metricsConfig));
  }
}
