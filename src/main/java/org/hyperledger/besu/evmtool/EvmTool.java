package org.hyperledger.besu.evmtool;

import org.hyperledger.besu.util.LogConfigurator;

/** The type Evm tool. */
public final class EvmTool {
  /** Default Constructor. */
  EvmTool() {}

  /**
   * Main.
   *
   * @param args the args
   */
  public static void main(final String... args) {
    // Logging is set before the command exists, so it covers everything the command does.
    LogConfigurator.setLevel("", "OFF");
    new EvmToolCommand().execute(args);
  }
}
