/*
 * Builds a BesuCommand from a Dagger component and runs it on argument strings. Each test checks
 * the exit code. The first test then reads back the configurations the command built from its
 * options, and the storage path that plugins get through BesuConfiguration. The last test captures
 * standard error to check the failure message. The component and command are instance fields, so
 * JUnit's default one-instance-per-test lifecycle gives each test a fresh pair and no parsed state
 * carries over.
 */
package org.hyperledger.besu.cli;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.hyperledger.besu.components.BesuComponent;
import org.hyperledger.besu.components.DaggerBesuComponent;
import org.hyperledger.besu.ethereum.eth.sync.SynchronizerConfiguration;
import org.hyperledger.besu.ethereum.worldstate.DataStorageConfiguration;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.plugin.services.BesuConfiguration;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import picocli.CommandLine.ExitCode;

class BesuCommandTest {

  @TempDir Path dir;

  private final BesuComponent component = DaggerBesuComponent.create();
  private final BesuCommand command = component.getBesuCommand();

  @Test
  void readsOptions() throws IOException {
    // The file exists but holds an empty object. Reading it succeeds, which is why the exit code
    // is SOFTWARE and not a read failure.
    final Path genesis = Files.writeString(dir.resolve("genesis.json"), "{}");
    final int status =
        command.execute(
            component,
            "--genesis-file=" + genesis,
            "--data-path=" + dir,
            "--sync-mode=snap2",
            "--data-storage-format=x_bonsai_archive",
            "--Xbonsai-code-using-code-hash-enabled=false",
            "--Xresync-needed-enabled",
            "--Xsnap-sync-headers-to-checkpoint-only-enabled",
            "--Xsnap-sync-transaction-indexing-enabled",
            "--Xsnap2-backfill-enabled=false",
            "--metrics-enabled",
            "--metrics-port=0");
    // The options are taken; the empty genesis then keeps the node from starting.
    assertThat(status).isEqualTo(ExitCode.SOFTWARE);
    // Port 0 is kept as given, and the host falls back to the default because no host option is
    // passed.
    assertThat(command.metricsConfiguration())
        .isEqualTo(new MetricsConfiguration(true, MetricsConfiguration.DEFAULT_HOST, 0));
    final DataStorageConfiguration storage = command.dataStorageConfiguration();
    assertThat(storage.getDataStorageFormat()).isEqualTo(DataStorageFormat.X_BONSAI_ARCHIVE);
    // The =false form switches the option off explicitly.
    assertThat(storage.getExtraStorageConfiguration().getUnstable().getCodeStoredByCodeHashEnabled())
        .isFalse();
    final SynchronizerConfiguration sync = command.synchronizerConfiguration();
    // A bare flag such as this one, with no value, is read as true.
    assertThat(sync.isSnapSyncHeadersToCheckpointOnly()).isTrue();
    assertThat(sync.getSnapSyncConfiguration().isSnapSyncTransactionIndexingEnabled()).isTrue();
    assertThat(sync.getSnapSyncConfiguration().isSnap2BackfillEnabled()).isFalse();
    final BesuConfiguration config =
        component.getBesuPluginContext().getService(BesuConfiguration.class).orElseThrow();
    // The storage path is the data path with "database" appended, the same directory
    // NodeRunnerTest reopens.
    assertThat(config.getStoragePath()).isEqualTo(dir.resolve("database"));
  }

  @Test
  void refusesUnknownSyncMode() {
    // USAGE and not a file error: the bad sync mode value is rejected while parsing, before the
    // missing g.json is ever read.
    assertThat(command.execute(component, "--genesis-file=g.json", "--sync-mode=WARP"))
        .isEqualTo(ExitCode.USAGE);
  }

  @Test
  void missingGenesisFileFailsWithMessage() {
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    // System.err is swapped so the message can be captured. The finally block puts the original
    // stream back even if the assertion fails.
    final PrintStream oldErr = System.err;
    System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    try {
      // Only a nonzero code is required; the exact code is left open.
      assertThat(command.execute(component, "--genesis-file=" + dir.resolve("none.json")))
          .isNotZero();
    } finally {
      System.setErr(oldErr);
    }
    // The message must name the missing file as well as the reason.
    assertThat(err.toString(StandardCharsets.UTF_8))
        .contains("Cannot read the genesis file")
        .contains("none.json");
  }
}
