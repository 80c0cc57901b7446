// Stand-in: part of the Ethereum network around the node. The settings of the stand-in network,
// from system properties.
package org.hyperledger.besu.stubs.network;

import java.nio.file.Path;
import java.util.Optional;

/**
 * How the stand-in network runs.
 *
 * @param blocks the blocks built before the node connects ({@code stub.blocks}, 256)
 * @param blockTimeMs the time between blocks, and their timestamps' step in seconds, at least 1
 *     ({@code stub.blockTimeMs}, 2000)
 * @param seed the seed of the blocks' changes and the peers' ids ({@code stub.seed}, 1)
 * @param peers how many peers connect to the node ({@code stub.peers}, 4)
 * @param transactionsFile the transactions to gossip or mine ({@code stub.transactionsFile}, in
 *     the format {@link TransactionsFile} describes)
 */
record Settings(
    int blocks, long blockTimeMs, long seed, int peers, Optional<Path> transactionsFile) {

  /** The settings the system properties give, with the defaults above. */
  static Settings fromSystemProperties() {
    return new Settings(
        Integer.getInteger("stub.blocks", 256),
        Long.getLong("stub.blockTimeMs", 2000),
        Long.getLong("stub.seed", 1),
        Integer.getInteger("stub.peers", 4),
        Optional.ofNullable(System.getProperty("stub.transactionsFile")).map(Path::of));
  }
}
