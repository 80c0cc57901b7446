// Stand-in: the EVM behind evmtool, which this project does not rebuild.
package org.hyperledger.besu.stubs.evm;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;

/**
 * Stands in for the EVM behind evmtool, which this project does not rebuild. It executes no
 * instruction: empty code, or code whose first byte is STOP (0x00), ends at once, successfully,
 * with no output and no gas used, as a real EVM would; any other code is not run at all, and the
 * result says so. The input, sender and receiver are taken and not read.
 */
public final class StandInEvm {

  private static final int STOP = 0x00;

  private StandInEvm() {}

  /**
   * What a run gave.
   *
   * @param gasUsed the gas the code used
   * @param output the data the code returned
   * @param haltReason why the code did not end successfully; empty when it did
   */
  public record Result(long gasUsed, Bytes output, Optional<String> haltReason) {}

  /**
   * Runs code as a message call.
   *
   * @param code the code to run
   * @param input the call data
   * @param sender the caller
   * @param receiver the account the code runs as
   * @param gas the gas the call is given
   * @return the result
   * @throws IllegalArgumentException if the gas is negative
   */
  public static Result run(
      final Bytes code,
      final Bytes input,
      final Address sender,
      final Address receiver,
      final long gas) {
    if (gas < 0) {
      throw new IllegalArgumentException("negative gas: " + gas);
    }
    if (code.isEmpty() || (code.get(0) & 0xff) == STOP) {
      return new Result(0, Bytes.EMPTY, Optional.empty());
    }
    return new Result(
        0,
        Bytes.EMPTY,
        Optional.of(
            String.format(
                "not run: the stand-in EVM runs only STOP, and the code starts with 0x%02x",
                code.get(0) & 0xff)));
  }
}
