/*
 * Registers metrics through PrometheusMetricsSystem, some of them under the same name twice,
 * starts its HTTP endpoint and reads the text exposition with the JDK HTTP client. The assertions
 * show how repeated registrations combine.
 */
package org.hyperledger.besu.metrics.prometheus;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.hyperledger.besu.metrics.BesuMetricCategory;
import org.hyperledger.besu.plugin.services.metrics.LabelledSuppliedMetric;
import org.junit.jupiter.api.Test;

class PrometheusMetricsSystemTest {
  private static final BesuMetricCategory SYNC = BesuMetricCategory.SYNCHRONIZER;

  @Test
  void servesRegisteredMetricsAndAcceptsNamesTwice() throws Exception {
    final PrometheusMetricsSystem metrics = new PrometheusMetricsSystem();
    // Label "a" counts 3 here and 1 from the second registration, so the exposition shows 4.0.
    metrics.createLabelledCounter(SYNC, "requests_total", "r", "request").labels("a").inc(3);
    // Registered again, as a second component would: the same counter goes on counting.
    metrics.createLabelledCounter(SYNC, "requests_total", "r", "request").labels("a").inc();
    metrics.createCounter(SYNC, "moves_total", "m", () -> 1);
    // The exposition shows 7.0, so the supplier from the later registration is the one read.
    metrics.createCounter(SYNC, "moves_total", "m", () -> 7);
    final LabelledSuppliedMetric gauge =
        metrics.createLabelledSuppliedGauge(SYNC, "progress", "p", "phase");
    gauge.labels(() -> 0.5, "state");
    // The second registration adds the label "tries" next to the first one's "state", and both
    // appear.
    metrics.createLabelledSuppliedGauge(SYNC, "progress", "p", "phase").labels(() -> 1, "tries");

    // Port 0 asks for any free port; start returns the port actually bound, which the request then
    // uses.
    final int port = metrics.start("127.0.0.1", 0);
    final String text =
        HttpClient.newHttpClient()
            .send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build(),
                HttpResponse.BodyHandlers.ofString())
            .body();
    // Metric names carry the category prefix "synchronizer_".
    assertThat(text)
        .contains("synchronizer_requests_total{request=\"a\",} 4.0")
        .contains("# TYPE synchronizer_moves_total counter")
        .contains("synchronizer_moves_total 7.0")
        .contains("synchronizer_progress{phase=\"state\",} 0.5")
        .contains("synchronizer_progress{phase=\"tries\",} 1.0");
  }
}
