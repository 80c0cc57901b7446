package org.hyperledger.besu.metrics;

import org.hyperledger.besu.plugin.services.MetricsSystem;

/** The metrics system the node owns and exports. */
public interface ObservableMetricsSystem extends MetricsSystem {}
