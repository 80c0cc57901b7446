/*
 * Runs EvmToolCommand with its output and error streams captured in StringWriters. The first test
 * writes a genesis file with one funded account holding code and storage, and computes the
 * expected state root from the same file through GenesisState. It then expects exit code 0 and
 * output naming the code's first byte and that root. The second expects a nonzero exit and an
 * error line when the genesis file does not exist.
 */
package org.hyperledger.besu.evmtool;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvmToolCommandTest {

  private static final String RECEIVER = "0x00000000000000000000000000000000000000bb";

  @TempDir Path dir;

  private final StringWriter out = new StringWriter();
  private final StringWriter err = new StringWriter();

  private int run(final String... args) {
    return new EvmToolCommand().run(new PrintWriter(out), new PrintWriter(err), args);
  }

  @Test
  void printsTheAllocRootAndRunsTheStoredCodeOfTheReceiver() throws IOException {
    final Path genesis = dir.resolve("genesis.json");
    Files.writeString(
        genesis,
        "{\"gasLimit\":\"0x1000\",\"alloc\":{\""
            + RECEIVER
            + "\":{\"balance\":\"7\",\"code\":\"0x6001\",\"storage\":{\"0x01\":\"0x02\"}}}}");
    // The expected root is computed apart from the tool, from the same file.
    final String root =
        GenesisState.fromConfig(GenesisConfig.fromFile(genesis))
            .getBlockHeader()
            .getStateRoot()
            .toHexString();

    // The receiver is the account allocated in the genesis, so its code 0x6001 is what the tool
    // reports.
    assertThat(run("--genesis", genesis.toString(), "--receiver", RECEIVER)).isZero();
    // the code came back out of the world-state database
    assertThat(out.toString()).contains("code starts with 0x60").contains("state root: " + root);
  }

  @Test
  void missingGenesisFileFails() {
    final Path missing = dir.resolve("missing.json");
    assertThat(run("--genesis", missing.toString(), "--code", "0x00")).isNotZero();
    assertThat(err.toString()).contains("error: cannot read the genesis file " + missing);
  }
}
