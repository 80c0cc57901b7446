package org.hyperledger.besu.metrics.prometheus;

/**
 * Whether and where the node serves its metrics in the Prometheus text format.
 *
 * @param enabled whether metrics are collected and served; when false they are discarded
 * @param host the address the metrics server binds to
 * @param port the port of the metrics server, 0 for any free port
 */
public record MetricsConfiguration(boolean enabled, String host, int port) {

  /** The address served on by default: local connections only. */
  public static final String DEFAULT_HOST = "127.0.0.1";

  /** The port served on by default. */
  public static final int DEFAULT_PORT = 9545;
}
