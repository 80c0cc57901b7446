package org.hyperledger.besu.plugin.services.metrics;

import java.util.function.DoubleSupplier;

/** A metric whose series each read their value from a supplier when sampled. */
public interface LabelledSuppliedMetric {

  /**
   * Adds the series for the given label values.
   *
   * @param valueSupplier reads the series' current value
   * @param labelValues one value per label name, in the order the names were given
   */
  void labels(DoubleSupplier valueSupplier, String... labelValues);
}
