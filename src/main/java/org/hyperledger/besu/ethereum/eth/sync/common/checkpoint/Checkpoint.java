package org.hyperledger.besu.ethereum.eth.sync.common.checkpoint;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.Difficulty;

/**
 * A trusted block from the network's configuration: the sync neither downloads nor checks
 * anything below it.
 *
 * @param blockNumber the block's number
 * @param blockHash the block's hash
 * @param totalDifficulty the total difficulty of the chain up to and including the block
 */
public record Checkpoint(long blockNumber, Hash blockHash, Difficulty totalDifficulty) {}
