/*
 * Publishes a running SNAP2 sync as metrics. register wraps the controller's figures supplier in
 * one instance, then registers gauges and counters whose callbacks read it each time they are
 * sampled. Readings go through stage, progressValue or value, which read the latest Figures and
 * fall back to 0 (or no stage) when there are none, so metrics sampled before the first attempt
 * report zero. Pivot moves and restarts are read from the controller itself, not from Figures.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

import org.hyperledger.besu.ethereum.eth.sync.snap2.SyncAttempt.Figures;
import org.hyperledger.besu.ethereum.eth.sync.snap2.SyncAttempt.Progress;
import org.hyperledger.besu.ethereum.eth.sync.snap2.SyncAttempt.Stage;
import org.hyperledger.besu.metrics.BesuMetricCategory;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.metrics.LabelledSuppliedMetric;

/** Read-only views of a running sync, registered as metrics once it starts. */
final class Snap2Metrics {
  private static final BesuMetricCategory CATEGORY = BesuMetricCategory.SYNCHRONIZER;

  /** Figures of the current attempt, or the last kept ones; empty while there are none. */
  private final Supplier<Optional<SyncAttempt.Figures>> figures;

  /**
   * Private, so instances come only from register, which passes the controller's supplier.
   */
  private Snap2Metrics(final Supplier<Optional<SyncAttempt.Figures>> figures) {
    this.figures = figures;
  }

  static void register(final MetricsSystem metricsSystem, final Snap2SyncController sync) {
    // The method reference defers reading, so each sample sees the attempt current at that moment,
    // or the figures the controller kept after the run ended.
    final var metrics = new Snap2Metrics(sync::figures);

    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_pivot_block",
        "Block of the SNAP2 pivot",
        () -> metrics.value(Figures::pivot));
    // The controller adds moves of ended attempts to those of the current one, so this total does
    // not drop when an attempt is replaced on a restart.
    metricsSystem.createCounter(
        CATEGORY,
        "snap2_pivot_moves_total",
        "Pivot moves of SNAP2",
        sync::pivotMoves);
    metricsSystem.createCounter(
        CATEGORY,
        "snap2_restarts_total",
        "Times SNAP2 started over",
        sync::restarts);

    // These share the same fallback as every other figure-based metric: 0 while no figures exist.
    metrics.registerState(metricsSystem);
    metrics.registerTries(metricsSystem);

    final LabelledSuppliedMetric progress =
        metricsSystem.createLabelledSuppliedGauge(
            CATEGORY, "snap2_progress", "Share done of each SNAP2 phase, from 0 to 1", "phase");
    // Each phase label reads one share from the Progress of the latest figures; with no figures
    // the share is 0.
    progress.labels(
        () -> metrics.progressValue(Progress::state), "state");
    progress.labels(
        () -> metrics.progressValue(Progress::tries), "tries");
    progress.labels(
        () -> metrics.progressValue(Progress::headers), "headers");
    progress.labels(
        () -> metrics.progressValue(Progress::bodies), "bodies");

    final LabelledSuppliedMetric stage =
        metricsSystem.createLabelledSuppliedGauge(
            CATEGORY,
            "snap2_stage",
            "Current SNAP2 stage, 1 for the active one",
            "stage");
    // "waiting" is 1 whenever stage() is empty, so at most one label of this gauge is 1 at any
    // sample. For example, figures in a given stage make that stage's label 1 and "waiting" 0.
    stage.labels(() -> metrics.stage().isEmpty() ? 1D : 0D, "waiting");
    // One label per Stage value; each lambda captures its own loop variable, so it compares
    // against that stage only.
    for (final Stage name : Stage.values()) {
      stage.labels(
          () -> metrics.stage().filter(name::equals).isPresent() ? 1D : 0D,
          name.label());
    }
  }

  private void registerState(final MetricsSystem metricsSystem) {
    metricsSystem.createCounter(
        CATEGORY,
        "snap2_accounts_downloaded_total",
        "Accounts downloaded by SNAP2",
        () -> value(Figures::accounts));
    metricsSystem.createCounter(
        CATEGORY,
        "snap2_slots_downloaded_total",
        "Storage slots downloaded by SNAP2",
        () -> value(Figures::slots));
    metricsSystem.createCounter(
        CATEGORY,
        "snap2_bytecodes_downloaded_total",
        "Bytecodes downloaded by SNAP2",
        () -> value(Figures::codes));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_pending_storages",
        "Accounts whose storage SNAP2 still has to download",
        () -> value(Figures::pendingStorages));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_peers_without_state",
        "Peers left out of the state requests, as they serve nothing for the pivot",
        () -> value(Figures::peersWithoutState));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_storage_tries_built",
        "Storage tries SNAP2 wrote while downloading",
        () -> value(Figures::storageTriesBuilt));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_storage_tries_updated",
        "Storage tries SNAP2 wrote while downloading, then changed for pivot moves",
        () -> value(Figures::storageTriesUpdated));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_storage_tries_left",
        "Downloaded storages whose trie SNAP2 left to the final build",
        () -> value(Figures::storageTriesLeft));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_storage_trie_updates_pending",
        "Storage tries whose changes from pivot moves wait to be applied",
        () -> value(Figures::storageTrieUpdatesPending));
  }

  private void registerTries(final MetricsSystem metricsSystem) {
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_trie_accounts_processed",
        "Accounts added to the tries SNAP2 builds",
        () -> value(Figures::trieAccounts));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_trie_slots_processed",
        "Storage slots added to the tries SNAP2 builds",
        () -> value(Figures::trieSlots));
    metricsSystem.createLongGauge(
        CATEGORY,
        "snap2_trie_storage_tries_kept",
        "Storage tries written while downloading that the final SNAP2 build kept",
        () -> value(Figures::keptStorageTries));
  }

  /**
   * Empty with no figures, and also when Figures::stage yields null, since Optional.map turns a
   * null result into empty.
   */
  private Optional<Stage> stage() {
    return figures.get().map(Figures::stage);
  }

  /**
   * Reads the supplier once per call, so one sample uses a single Figures snapshot for the chosen
   * phase.
   */
  private double progressValue(final ToDoubleFunction<Progress> phase) {
    return figures.get().map(read -> phase.applyAsDouble(read.progress())).orElse(0D);
  }

  /**
   * Shared by every long metric here; a ToLongFunction picks the field, so adding a metric needs
   * only a new Figures accessor.
   */
  private long value(final ToLongFunction<Figures> value) {
    return figures.get().map(value::applyAsLong).orElse(0L);
  }
}
