package org.hyperledger.besu.plugin.services.metrics;

/** The group a metric belongs to. */
public interface MetricCategory {}
