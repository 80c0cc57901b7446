package org.hyperledger.besu.ethereum;

import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.worldstate.WorldStateArchive;

/** The node's chain and world states, as the protocol code reaches them. */
public class ProtocolContext {

  private final MutableBlockchain blockchain;
  private final WorldStateArchive worldStateArchive;

  /**
   * Creates the context.
   *
   * @param blockchain the node's chain
   * @param worldStateArchive the node's world states
   */
  public ProtocolContext(
      final MutableBlockchain blockchain, final WorldStateArchive worldStateArchive) {
    this.blockchain = blockchain;
    this.worldStateArchive = worldStateArchive;
  }

  public MutableBlockchain getBlockchain() {
    return blockchain;
  }

  public WorldStateArchive getWorldStateArchive() {
    return worldStateArchive;
  }
}
