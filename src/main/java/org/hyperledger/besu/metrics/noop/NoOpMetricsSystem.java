/*
 * Satisfies every MetricsSystem method while keeping nothing. Registrations return at once,
 * suppliers are never read, and the counters handed out ignore increments. Callers register and
 * increment just as they would with a real system, so their code needs no check for whether
 * metrics are enabled.
 */
package org.hyperledger.besu.metrics.noop;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.hyperledger.besu.metrics.ObservableMetricsSystem;
import org.hyperledger.besu.plugin.services.metrics.Counter;
import org.hyperledger.besu.plugin.services.metrics.LabelledMetric;
import org.hyperledger.besu.plugin.services.metrics.LabelledSuppliedMetric;
import org.hyperledger.besu.plugin.services.metrics.MetricCategory;

/** A metrics system that records nothing, for when metrics are disabled. */
public final class NoOpMetricsSystem implements ObservableMetricsSystem {

  /**
   * One shared counter serves every label combination of every labelled counter, which works
   * because it holds no state.
   */
  private static final Counter NO_OP_COUNTER =
      new Counter() {
        @Override
        public void inc() {}

        @Override
        public void inc(final long amount) {}
      };

  @Override
  public LabelledMetric<Counter> createLabelledCounter(
      final MetricCategory category,
      final String name,
      final String help,
      final String... labelNames) {
    // Label values are not checked against the label names, so a wrong count raises nothing here,
    // unlike in the Prometheus system.
    return labelValues -> NO_OP_COUNTER;
  }

  @Override
  public void createCounter(
      final MetricCategory category,
      final String name,
      final String help,
      final LongSupplier valueSupplier) {}

  @Override
  public LabelledSuppliedMetric createLabelledSuppliedGauge(
      final MetricCategory category,
      final String name,
      final String help,
      final String... labelNames) {
    // Supplied series are dropped without their supplier ever being called.
    return (valueSupplier, labelValues) -> {};
  }

  @Override
  public void createIntegerGauge(
      final MetricCategory category,
      final String name,
      final String help,
      final IntSupplier valueSupplier) {}

  @Override
  public void createLongGauge(
      final MetricCategory category,
      final String name,
      final String help,
      final LongSupplier valueSupplier) {}
}
