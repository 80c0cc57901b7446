/*
 * execute feeds the console streams to run. run lets picocli fill the option fields from the
 * arguments and then invoke call. call creates a temporary directory and a DataStoreModule, builds
 * DaggerEvmToolComponent over them, resolves the world state and the code, and runs
 * StandInEvm.run. It prints the fork if one was given, then status, output, gas used and state
 * root. The databases are closed and the directory deleted whether or not the run succeeded.
 */
package org.hyperledger.besu.evmtool;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.ethereum.core.MutableWorldState;
import org.hyperledger.besu.evm.account.Account;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.services.BesuConfigurationImpl;
import org.hyperledger.besu.stubs.evm.StandInEvm;
import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.ExitCode;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.Spec;

/**
 * The evmtool command: builds the world state of a genesis file in a temporary database, runs
 * code on the stand-in EVM and prints the result and the state root. Ends the program with a
 * non-zero status on an error.
 */
@Command(
    name = "evmtool",
    description = "Runs code against the world state of a genesis file.")
public class EvmToolCommand implements Callable<Integer> {

  @Spec private CommandSpec spec;

  @Option(names = "--help", usageHelp = true, description = "Prints this help.")
  private boolean help;

  @Option(names = "--genesis", required = true, description = "The genesis file.")
  private Path genesisFile;

  @Option(
      names = "--code",
      description = "The code to run, in hex; by default the receiver's code in the world state.")
  private Optional<Bytes> code = Optional.empty();

  @Option(names = "--input", description = "The call data, in hex; empty by default.")
  private Bytes input = Bytes.EMPTY;

  @Option(names = "--sender", description = "The caller's address; zero by default.")
  private Address sender = Address.ZERO;

  @Option(names = "--receiver", description = "The called address; zero by default.")
  private Address receiver = Address.ZERO;

  @Option(names = "--gas", description = "The gas the call is given; 10000000 by default.")
  private long gas = 10_000_000L;

  @Option(names = "--fork", description = "The fork to run under.")
  private Optional<String> fork = Optional.empty();

  @Option(
      names = "--state-root",
      description = "The state root to run against; by default that of the genesis alloc.")
  private Optional<Bytes32> stateRoot = Optional.empty();

  /** Creates the command with no options read yet. */
  public EvmToolCommand() {}

  /**
   * Runs the command on its arguments and, on an error, ends the program with its status.
   *
   * @param args the command-line arguments
   */
  public void execute(final String... args) {
    // Autoflush on both writers makes each println appear at once, before a possible System.exit.
    final int status =
        run(new PrintWriter(System.out, true), new PrintWriter(System.err, true), args);
    // On success this returns normally rather than exiting, so a caller can go on in the same JVM.
    if (status != ExitCode.OK) {
      System.exit(status);
    }
  }

  /**
   * Runs the command on its arguments.
   *
   * @return the exit status: 0 on success, 1 on an error while running, 2 on bad arguments
   */
  int run(final PrintWriter out, final PrintWriter err, final String... args) {
    // The converters let picocli parse the hex options, including the Optional ones through their
    // element type. A malformed value is reported as a usage error with status 2. Plain --help
    // prints usage and returns 0 without calling call.
    return new CommandLine(this)
        .registerConverter(Bytes.class, Bytes::fromHexString)
        .registerConverter(Bytes32.class, Bytes32::fromHexString)
        .registerConverter(Address.class, Address::fromHexString)
        .setOut(out)
        .setErr(err)
        .setExecutionExceptionHandler(
            (e, commandLine, parsed) -> {
              // Handles exceptions thrown by call, such as the state-root mismatch or a storage
              // failure. The message goes to err and the status is 1, with no stack trace.
              commandLine.getErr().println("error: " + e.getMessage());
              return ExitCode.SOFTWARE;
            })
        .execute(args);
  }

  @Override
  public Integer call() throws IOException {
    // Each run gets an empty directory, so the world-state database always starts new and holds
    // only the genesis that BlockchainModule writes.
    final Path dataPath = Files.createTempDirectory("evmtool");
    // The try-with-resources closes the databases before the finally block deletes their files.
    try (DataStoreModule dataStore = new DataStoreModule()) {
      final BesuConfigurationImpl configuration = new BesuConfigurationImpl();
      configuration.init(dataPath);
      final EvmToolComponent component =
          DaggerEvmToolComponent.builder()
              .evmToolCommandOptionsModule(new EvmToolCommandOptionsModule(fork, stateRoot))
              .genesisFileModule(new GenesisFileModule(genesisFile))
              .dataStoreModule(dataStore)
              .besuConfiguration(configuration)
              .metricsConfiguration(
                  new MetricsConfiguration(
                      false, MetricsConfiguration.DEFAULT_HOST, MetricsConfiguration.DEFAULT_PORT))
              .keyValueStorageName(DataStoreModule.ROCKSDB)
              .build();
      // Resolved before the code is chosen, so the genesis is written and the root checked even
      // when --code is given.
      final MutableWorldState worldState = component.getMutableWorldState();
      // orElseGet looks up the receiver only without --code. A missing account yields empty code,
      // and so does an account whose getCode returns null, because Optional.map turns null into
      // empty.
      final Bytes runCode =
          code.orElseGet(
              () ->
                  Optional.ofNullable(component.getWorldUpdater().get(receiver))
                      .map(Account::getCode)
                      .orElse(Bytes.EMPTY));
      final StandInEvm.Result result = StandInEvm.run(runCode, input, sender, receiver, gas);
      final PrintWriter out = spec.commandLine().getOut();
      component.getFork().ifPresent(name -> out.println("fork: " + name));
      out.println("status: " + result.haltReason().orElse("success"));
      out.println("output: " + result.output().toHexString());
      out.println("gas used: " + result.gasUsed());
      // This is the root that was asked for, which the world state's check has made equal to the
      // genesis root. Running the code does not change it.
      out.println("state root: " + worldState.rootHash().toHexString());
      return ExitCode.OK;
    } finally {
      try (Stream<Path> paths = Files.walk(dataPath)) {
        // Reverse order puts each file before the directory that holds it; for example,
        // dataPath/world-state/CURRENT comes before dataPath/world-state. A failed delete is
        // ignored, but an IOException from walking the tree propagates and replaces any exception
        // from the try.
        paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
    }
  }
}
