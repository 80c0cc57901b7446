package org.hyperledger.besu.metrics;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import org.hyperledger.besu.metrics.noop.NoOpMetricsSystem;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.metrics.prometheus.PrometheusMetricsSystem;
import org.hyperledger.besu.plugin.services.MetricsSystem;

/**
 * Provides the metrics system: served over HTTP from the moment it is provided when metrics are
 * enabled, discarding everything otherwise.
 */
@Module
public class MetricsSystemModule {

  /** Creates the module; it holds no state. */
  public MetricsSystemModule() {}

  @Provides
  @Singleton
  ObservableMetricsSystem provideObservableMetricsSystem(final MetricsConfiguration metricsConfig) {
    if (!metricsConfig.enabled()) {
      return new NoOpMetricsSystem();
    }
    final PrometheusMetricsSystem metricsSystem = new PrometheusMetricsSystem();
    metricsSystem.start(metricsConfig.host(), metricsConfig.port());
    return metricsSystem;
  }

  @Provides
  @Singleton
  MetricsSystem provideMetricsSystem(final MetricsConfiguration metricsConfig) {
    return provideObservableMetricsSystem(metricsConfig);
  }
}
