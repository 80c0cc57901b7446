package org.hyperledger.besu.ethereum.eth.sync;

/** How many peers behind the node a sync still accepts; this node's sync states none. */
public final class TrailingPeerRequirements {

  private TrailingPeerRequirements() {}
}
