package org.hyperledger.besu.plugin.services.metrics;

/**
 * A metric with one series per combination of label values.
 *
 * @param <T> the type of one series
 */
public interface LabelledMetric<T> {

  /**
   * The series for the given label values, created on first use.
   *
   * @param labelValues one value per label name, in the order the names were given
   * @return the series
   */
  T labels(String... labelValues);
}
