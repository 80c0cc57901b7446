package org.hyperledger.besu.ethereum.worldstate;

import org.hyperledger.besu.ethereum.core.BlockHeader;

/**
 * Which world state to open: the one of a block. Opening it never moves the node's head state.
 *
 * @param blockHeader the header whose state root names the state
 */
public record WorldStateQueryParams(BlockHeader blockHeader) {

  /**
   * The state of the block, opened without moving the node's head state.
   *
   * @param blockHeader the block's header
   * @return the query
   */
  public static WorldStateQueryParams withBlockHeaderAndNoUpdateNodeHead(
      final BlockHeader blockHeader) {
    return new WorldStateQueryParams(blockHeader);
  }
}
