package org.hyperledger.besu.metrics;

import org.hyperledger.besu.plugin.services.metrics.MetricCategory;

/** The node's metric categories. */
public enum BesuMetricCategory implements MetricCategory {
  /** Chain and state synchronisation. */
  SYNCHRONIZER
}
