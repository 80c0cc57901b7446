package org.hyperledger.besu.ethereum.eth.sync.snapsync;

import org.hyperledger.besu.ethereum.core.BlockHeader;

/**
 * The outcome of a snap sync: the pivot block whose state the node now holds.
 *
 * @param pivotBlockHeader the pivot's header
 */
public record SnapSyncProcessState(BlockHeader pivotBlockHeader) {}
