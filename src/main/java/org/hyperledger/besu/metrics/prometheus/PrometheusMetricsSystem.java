package org.hyperledger.besu.metrics.prometheus;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.HTTPServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import org.hyperledger.besu.metrics.ObservableMetricsSystem;
import org.hyperledger.besu.plugin.services.metrics.Counter;
import org.hyperledger.besu.plugin.services.metrics.LabelledMetric;
import org.hyperledger.besu.plugin.services.metrics.LabelledSuppliedMetric;
import org.hyperledger.besu.plugin.services.metrics.MetricCategory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A metrics system kept in its own Prometheus registry and served in the text format over HTTP
 * once started. Metric names are prefixed by their category, as {@code synchronizer_}. A name
 * registered again gives back the metric already registered; for supplied metrics, the new
 * supplier replaces the old one, so the series follow the component created last.
 */
public final class PrometheusMetricsSystem implements ObservableMetricsSystem {
  private static final Logger LOG = LoggerFactory.getLogger(PrometheusMetricsSystem.class);
  private static final String TOTAL = "_total";

  private final CollectorRegistry registry = new CollectorRegistry();

  /** The registered collectors by family name, counters without their "_total" suffix. */
  private final Map<String, Collector> collectors = new ConcurrentHashMap<>();

  /**
   * Serves the metrics at {@code http://host:port/metrics}, on daemon threads.
   *
   * @param host the address to bind
   * @param port the port to bind, 0 for any free port
   * @return the port bound
   * @throws UncheckedIOException when the address cannot be bound
   */
  public int start(final String host, final int port) {
    try {
      final HTTPServer started =
          new HTTPServer.Builder()
              .withHostname(host)
              .withPort(port)
              .withRegistry(registry)
              .withDaemonThreads(true)
              .build();
      LOG.info("Metrics served at http://{}:{}/metrics", host, started.getPort());
      return started.getPort();
    } catch (final IOException e) {
      throw new UncheckedIOException("Cannot serve metrics on " + host + ":" + port, e);
    }
  }

  @Override
  public LabelledMetric<Counter> createLabelledCounter(
      final MetricCategory category,
      final String name,
      final String help,
      final String... labelNames) {
    final io.prometheus.client.Counter counter =
        register(
            counterName(category, name),
            family ->
                io.prometheus.client.Counter.build(family, help).labelNames(labelNames).create());
    return labelValues -> new ChildCounter(counter.labels(labelValues));
  }

  @Override
  public void createCounter(
      final MetricCategory category,
      final String name,
      final String help,
      final LongSupplier valueSupplier) {
    supplied(counterName(category, name), Collector.Type.COUNTER, help)
        .set(valueSupplier::getAsLong);
  }

  @Override
  public LabelledSuppliedMetric createLabelledSuppliedGauge(
      final MetricCategory category,
      final String name,
      final String help,
      final String... labelNames) {
    return supplied(fullName(category, name), Collector.Type.GAUGE, help, labelNames)::set;
  }

  @Override
  public void createIntegerGauge(
      final MetricCategory category,
      final String name,
      final String help,
      final IntSupplier valueSupplier) {
    supplied(fullName(category, name), Collector.Type.GAUGE, help).set(valueSupplier::getAsInt);
  }

  @Override
  public void createLongGauge(
      final MetricCategory category,
      final String name,
      final String help,
      final LongSupplier valueSupplier) {
    supplied(fullName(category, name), Collector.Type.GAUGE, help).set(valueSupplier::getAsLong);
  }

  private SuppliedCollector supplied(
      final String family,
      final Collector.Type type,
      final String help,
      final String... labelNames) {
    return register(family, key -> new SuppliedCollector(key, type, help, List.of(labelNames)));
  }

  @SuppressWarnings("unchecked")
  private <T extends Collector> T register(
      final String family, final Function<String, T> create) {
    // A name registered twice keeps its first collector: the registry refuses a second one.
    return (T) collectors.computeIfAbsent(family, key -> create.apply(key).register(registry));
  }

  private static String fullName(final MetricCategory category, final String name) {
    return category.toString().toLowerCase(Locale.ROOT) + "_" + name;
  }

  /** A counter's family name has no "_total"; its sample carries it in the exposition. */
  private static String counterName(final MetricCategory category, final String name) {
    final String full = fullName(category, name);
    return full.endsWith(TOTAL) ? full.substring(0, full.length() - TOTAL.length()) : full;
  }

  /** One series of a labelled Prometheus counter. */
  private record ChildCounter(io.prometheus.client.Counter.Child child) implements Counter {
    @Override
    public void inc() {
      child.inc();
    }

    @Override
    public void inc(final long amount) {
      child.inc(amount);
    }
  }

  /** A metric whose series read their values from suppliers each time it is collected. */
  private static final class SuppliedCollector extends Collector {
    private final String family;
    private final Type type;
    private final String help;
    private final List<String> labelNames;
    private final Map<List<String>, DoubleSupplier> series = new ConcurrentHashMap<>();

    SuppliedCollector(
        final String family, final Type type, final String help, final List<String> labelNames) {
      this.family = family;
      this.type = type;
      this.help = help;
      this.labelNames = labelNames;
    }

    void set(final DoubleSupplier valueSupplier, final String... labelValues) {
      if (labelValues.length != labelNames.size()) {
        throw new IllegalArgumentException(
            family + " takes the labels " + labelNames + ", given " + List.of(labelValues));
      }
      series.put(List.of(labelValues), valueSupplier);
    }

    @Override
    public List<MetricFamilySamples> collect() {
      final String sampleName = type == Type.COUNTER ? family + TOTAL : family;
      final List<MetricFamilySamples.Sample> samples =
          series.entrySet().stream()
              .map(
                  entry ->
                      new MetricFamilySamples.Sample(
                          sampleName, labelNames, entry.getKey(), entry.getValue().getAsDouble()))
              .toList();
      return List.of(new MetricFamilySamples(family, type, help, samples));
    }
  }
}
