package org.hyperledger.besu.plugin.services;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.hyperledger.besu.plugin.services.metrics.Counter;
import org.hyperledger.besu.plugin.services.metrics.LabelledMetric;
import org.hyperledger.besu.plugin.services.metrics.LabelledSuppliedMetric;
import org.hyperledger.besu.plugin.services.metrics.MetricCategory;

/**
 * Registry of the node's metrics. Registering a name that is already registered must not fail:
 * several components register the same names each time they are created.
 */
public interface MetricsSystem {

  /**
   * Creates a counter with one series per combination of label values.
   *
   * @param category the category of the metric
   * @param name the metric name
   * @param help the description of the metric
   * @param labelNames the names of the labels, in the order their values are given
   * @return the counter, to be read with {@link LabelledMetric#labels(String...)}
   */
  LabelledMetric<Counter> createLabelledCounter(
      MetricCategory category, String name, String help, String... labelNames);

  /**
   * Creates a counter whose value is read from a supplier when it is sampled.
   *
   * @param category the category of the metric
   * @param name the metric name
   * @param help the description of the metric
   * @param valueSupplier reads the current total
   */
  void createCounter(
      MetricCategory category, String name, String help, LongSupplier valueSupplier);

  /**
   * Creates a gauge with one supplied series per combination of label values.
   *
   * @param category the category of the metric
   * @param name the metric name
   * @param help the description of the metric
   * @param labelNames the names of the labels
   * @return the gauge, whose series are added with {@link LabelledSuppliedMetric#labels}
   */
  LabelledSuppliedMetric createLabelledSuppliedGauge(
      MetricCategory category, String name, String help, String... labelNames);

  /**
   * Creates a gauge whose int value is read from a supplier when it is sampled.
   *
   * @param category the category of the metric
   * @param name the metric name
   * @param help the description of the metric
   * @param valueSupplier reads the current value
   */
  void createIntegerGauge(
      MetricCategory category, String name, String help, IntSupplier valueSupplier);

  /**
   * Creates a gauge whose long value is read from a supplier when it is sampled.
   *
   * @param category the category of the metric
   * @param name the metric name
   * @param help the description of the metric
   * @param valueSupplier reads the current value
   */
  void createLongGauge(
      MetricCategory category, String name, String help, LongSupplier valueSupplier);
}
