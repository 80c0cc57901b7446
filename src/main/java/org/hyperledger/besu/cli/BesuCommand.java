/*
 * Parses the node's command line with picocli and runs the node from the parsed options. execute
 * keeps the object graph and hands the arguments to picocli, which fills the option fields and
 * then calls call. call sets the log level, then startNode checks the genesis file, points the
 * plugin configuration at the data path, registers and starts the plugins, starts the NodeRunner
 * and blocks until it stops. The three settings getters build fresh objects from the option
 * fields, so they reflect the options only after parsing; BesuCommandModule reads
 * metricsConfiguration to feed the metrics system.
 */
package org.hyperledger.besu.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.hyperledger.besu.NodeRunner;
import org.hyperledger.besu.components.BesuComponent;
import org.hyperledger.besu.ethereum.eth.sync.SyncMode;
import org.hyperledger.besu.ethereum.eth.sync.SynchronizerConfiguration;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncConfiguration;
import org.hyperledger.besu.ethereum.worldstate.DataStorageConfiguration;
import org.hyperledger.besu.ethereum.worldstate.ImmutableDataStorageConfiguration;
import org.hyperledger.besu.ethereum.worldstate.ImmutableExtraStorageConfiguration;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.plugin.services.BesuConfiguration;
import org.hyperledger.besu.plugin.services.BlockchainService;
import org.hyperledger.besu.plugin.services.RpcEndpointService;
import org.hyperledger.besu.plugin.services.TransactionPoolValidatorService;
import org.hyperledger.besu.plugin.services.TransactionSelectionService;
import org.hyperledger.besu.plugin.services.TransactionSimulationService;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.hyperledger.besu.services.BesuConfigurationImpl;
import org.hyperledger.besu.services.BesuPluginContextImpl;
import org.hyperledger.besu.services.BlockchainServiceImpl;
import org.hyperledger.besu.services.RpcEndpointServiceImpl;
import org.hyperledger.besu.services.TransactionPoolValidatorServiceImpl;
import org.hyperledger.besu.services.TransactionSelectionServiceImpl;
import org.hyperledger.besu.services.TransactionSimulationServiceImpl;
import org.hyperledger.besu.util.LogConfigurator;
import org.slf4j.Logger;
import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExitCode;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/** The node's command line: reads the options, then starts the node and runs it until it stops. */
@Command(
    name = "execution-client",
    description = "Runs an Ethereum execution node.",
    sortOptions = false)
public class BesuCommand implements Callable<Integer> {

  /** Headers asked for in one request. */
  private static final int HEADER_REQUEST_SIZE = 512;

  @Option(
      names = "--data-path",
      paramLabel = "<PATH>",
      description = "Directory the node keeps its data in (default: ${DEFAULT-VALUE})")
  private Path dataPath = Path.of("data");

  @Option(
      names = "--genesis-file",
      paramLabel = "<FILE>",
      required = true,
      description = "Genesis file of the network to join")
  private Path genesisFile;

  /**
   * Only SNAP2 makes NodeRunner build a sync controller; any other mode starts the node with no
   * sync and marks the initial sync as done at once.
   */
  @Option(
      names = "--sync-mode",
      paramLabel = "<MODE>",
      description = "How the node syncs: ${COMPLETION-CANDIDATES} (default: ${DEFAULT-VALUE})")
  private SyncMode syncMode = SyncMode.SNAP2;

  /**
   * FOREST selects Forest world-state storage; every other format goes to Bonsai storage, together
   * with the code-by-hash flag below.
   */
  @Option(
      names = "--data-storage-format",
      paramLabel = "<FORMAT>",
      description =
          "World-state storage format: ${COMPLETION-CANDIDATES} (default: ${DEFAULT-VALUE})")
  private DataStorageFormat dataStorageFormat = DataStorageFormat.BONSAI;

  /**
   * With arity 0..1 and a fallback of true, the bare flag means true, and an explicit true or
   * false is also accepted. NodeRunner reads this flag only for formats other than FOREST.
   */
  @Option(
      names = "--Xbonsai-code-using-code-hash-enabled",
      paramLabel = "<BOOLEAN>",
      arity = "0..1",
      fallbackValue = "true",
      description = "Store Bonsai code by code hash, not by account (default: ${DEFAULT-VALUE})")
  private boolean codeStoredByCodeHashEnabled = true;

  /**
   * Passed straight through to SyncState by NodeRunner.
   */
  @Option(
      names = "--Xresync-needed-enabled",
      paramLabel = "<BOOLEAN>",
      arity = "0..1",
      fallbackValue = "true",
      description = "Sync the world state again over a held chain (default: ${DEFAULT-VALUE})")
  private boolean resyncNeeded = false;

  /**
   * Becomes the second argument of SynchronizerConfiguration.
   */
  @Option(
      names = "--Xsnap-sync-headers-to-checkpoint-only-enabled",
      paramLabel = "<BOOLEAN>",
      arity = "0..1",
      fallbackValue = "true",
      description =
          "Download headers down to the genesis file's checkpoint only (default: ${DEFAULT-VALUE})")
  private boolean snapSyncHeadersToCheckpointOnly = false;

  @Option(
      names = "--Xsnap-sync-transaction-indexing-enabled",
      paramLabel = "<BOOLEAN>",
      arity = "0..1",
      fallbackValue = "true",
      description = "Index the transactions of downloaded bodies (default: ${DEFAULT-VALUE})")
  private boolean snapSyncTransactionIndexingEnabled = false;

  /**
   * Goes into the SnapSyncConfiguration that NodeRunner hands to the back-fill and the SNAP2 sync.
   */
  @Option(
      names = "--Xsnap2-backfill-enabled",
      paramLabel = "<BOOLEAN>",
      arity = "0..1",
      fallbackValue = "true",
      description =
          "Download the bodies and receipts below the synced range after the sync"
              + " (default: ${DEFAULT-VALUE})")
  private boolean snap2BackfillEnabled = true;

  /**
   * The metrics options are read only through metricsConfiguration, which the object graph uses to
   * build the metrics system.
   */
  @Option(
      names = "--metrics-enabled",
      paramLabel = "<BOOLEAN>",
      arity = "0..1",
      fallbackValue = "true",
      description = "Serve metrics in the Prometheus text format (default: ${DEFAULT-VALUE})")
  private boolean metricsEnabled = false;

  @Option(
      names = "--metrics-host",
      paramLabel = "<HOST>",
      description = "Address the metrics server binds to (default: ${DEFAULT-VALUE})")
  private String metricsHost = MetricsConfiguration.DEFAULT_HOST;

  @Option(
      names = "--metrics-port",
      paramLabel = "<PORT>",
      description = "Port of the metrics server (default: ${DEFAULT-VALUE})")
  private int metricsPort = MetricsConfiguration.DEFAULT_PORT;

  /**
   * Applied in call rather than by picocli, so an unknown level is caught there.
   */
  @Option(
      names = {"-l", "--logging"},
      paramLabel = "<LEVEL>",
      description =
          "Log level: OFF, ERROR, WARN, INFO, DEBUG, TRACE or ALL (default: ${DEFAULT-VALUE})")
  private String logLevel = "INFO";

  /**
   * With usageHelp, picocli prints the usage and returns without running call.
   */
  @Option(
      names = {"-h", "--help"},
      usageHelp = true,
      description = "Show this help and exit")
  private boolean helpRequested;

  /**
   * Injected by picocli; gives the error stream and the command line that ParameterException
   * needs.
   */
  @Spec private CommandSpec spec;

  private final BesuPluginContextImpl pluginContext;
  private final Logger logger;
  private final TransactionSelectionServiceImpl transactionSelectionService =
      new TransactionSelectionServiceImpl();
  /**
   * The same instance is offered to plugins and passed to NodeRunner.start, which gives it to the
   * transaction pool.
   */
  private final TransactionPoolValidatorServiceImpl transactionPoolValidatorService =
      new TransactionPoolValidatorServiceImpl();
  /**
   * Stays null until execute sets it; startNode reads the metrics system from it, so the command
   * must run through execute.
   */
  private BesuComponent component;

  /**
   * Creates the command and offers the node's services to plugins through the context.
   *
   * @param pluginContext the plugin context, holding the storage configuration
   * @param logger the logger of the command
   */
  public BesuCommand(final BesuPluginContextImpl pluginContext, final Logger logger) {
    this.pluginContext = pluginContext;
    this.logger = logger;
    // Adding the services in the constructor means they are in the context before startNode
    // registers any plugin.
    pluginContext.addService(TransactionSelectionService.class, transactionSelectionService);
    pluginContext.addService(
        TransactionPoolValidatorService.class, transactionPoolValidatorService);
    pluginContext.addService(BlockchainService.class, new BlockchainServiceImpl());
    pluginContext.addService(RpcEndpointService.class, new RpcEndpointServiceImpl());
    pluginContext.addService(
        TransactionSimulationService.class, new TransactionSimulationServiceImpl());
  }

  /**
   * Reads the arguments and runs the node until it stops.
   *
   * @param component the object graph this command came from, for the parts the node shares
   * @param args the command-line arguments
   * @return the exit status: 0 on success, 2 for bad arguments, 1 if the node failed
   */
  public int execute(final BesuComponent component, final String... args) {
    this.component = component;
    // Case-insensitive enum values let, for example, "--sync-mode snap2" match SNAP2. picocli
    // prints a usage error and returns 2 for bad arguments, or the value of call when parsing
    // succeeds.
    return new CommandLine(this).setCaseInsensitiveEnumValuesAllowed(true).execute(args);
  }

  /**
   * The metrics settings from the options; valid once the arguments have been read.
   *
   * @return the metrics settings
   */
  public MetricsConfiguration metricsConfiguration() {
    // A new object on each call, built from the current option values.
    return new MetricsConfiguration(metricsEnabled, metricsHost, metricsPort);
  }

  /**
   * The storage settings from the options; valid once the arguments have been read.
   *
   * @return the data storage settings
   */
  public DataStorageConfiguration dataStorageConfiguration() {
    // The code-by-hash flag sits in the unstable part of the extra storage settings, where
    // NodeRunner looks for it.
    return ImmutableDataStorageConfiguration.builder()
        .dataStorageFormat(dataStorageFormat)
        .extraStorageConfiguration(
            ImmutableExtraStorageConfiguration.builder()
                .unstable(
                    ImmutableExtraStorageConfiguration.Unstable.builder()
                        .codeStoredByCodeHashEnabled(codeStoredByCodeHashEnabled)
                        .build())
                .build())
        .build();
  }

  /**
   * The synchronizer settings from the options; valid once the arguments have been read.
   *
   * @return the synchronizer settings
   */
  public SynchronizerConfiguration synchronizerConfiguration() {
    // The header request size is fixed at 512 and has no option.
    return new SynchronizerConfiguration(
        HEADER_REQUEST_SIZE,
        snapSyncHeadersToCheckpointOnly,
        new SnapSyncConfiguration(snapSyncTransactionIndexingEnabled, snap2BackfillEnabled));
  }

  @Override
  public Integer call() {
    try {
      // The level is applied before the node starts, so startup logging already uses it.
      LogConfigurator.setLevel("", logLevel);
    } catch (final IllegalArgumentException e) {
      // Rethrown as a ParameterException so picocli reports it like a bad option, with the usage
      // message and exit status 2.
      throw new ParameterException(
          spec.commandLine(), "Unknown log level for --logging: " + logLevel);
    }
    return startNode();
  }

  /** Builds the node from the options and runs it; returns the exit status once it stops. */
  int startNode() {
    // Checked before anything else is touched: a missing, non-regular or unreadable file returns 2
    // with no plugin or node state created.
    if (!Files.isRegularFile(genesisFile) || !Files.isReadable(genesisFile)) {
      spec.commandLine()
          .getErr()
          .println("Cannot read the genesis file " + genesisFile.toAbsolutePath());
      return ExitCode.USAGE;
    }
    // The context must hold a BesuConfiguration that is a BesuConfigurationImpl; otherwise the
    // cast or orElseThrow fails. It is set up with the data path before the plugins are
    // registered.
    pluginContext
        .getService(BesuConfiguration.class)
        .map(BesuConfigurationImpl.class::cast)
        .orElseThrow()
        .init(dataPath);
    pluginContext.registerPlugins();
    logger.info(
        "Starting with data path {}, genesis file {}, sync mode {}, data storage format {}, {}",
        dataPath.toAbsolutePath(),
        genesisFile.toAbsolutePath(),
        syncMode,
        dataStorageFormat,
        metricsConfiguration());
    final NodeRunner node;
    try {
      // Invalid genesis JSON and a class path with no network provider both surface here as
      // IllegalArgumentException or IllegalStateException. They are reported on the error stream
      // with exit status 1.
      node =
          NodeRunner.start(
              dataPath,
              genesisFile,
              syncMode,
              dataStorageConfiguration(),
              synchronizerConfiguration(),
              resyncNeeded,
              component.getObservableMetricsSystem(),
              transactionPoolValidatorService);
    } catch (final IOException | IllegalArgumentException | IllegalStateException e) {
      spec.commandLine().getErr().println("Cannot start the node: " + e.getMessage());
      return ExitCode.SOFTWARE;
    }
    // The hook closes the node on JVM shutdown. close counts down the node's latch, which releases
    // awaitStop below.
    Runtime.getRuntime().addShutdownHook(new Thread(node::close, "node-shutdown"));
    // Plugins are started only after the node is running.
    pluginContext.startPlugins();
    try {
      // Blocks until close runs or the SNAP2 sync fails. Only a sync failure makes it return
      // false, giving exit status 1.
      return node.awaitStop() ? ExitCode.OK : ExitCode.SOFTWARE;
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      // The interrupt flag is restored before returning, so callers up the stack still see it.
      return ExitCode.SOFTWARE;
    } finally {
      // close is synchronized and returns at once after its first run, so a second call from here
      // or from the shutdown hook does nothing. The plugins are stopped only after the node has
      // closed.
      node.close();
      pluginContext.stopPlugins();
    }
  }
}
