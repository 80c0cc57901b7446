package org.hyperledger.besu.ethereum.p2p.network;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.consensus.merge.MergeContext;

/**
 * Makes the network through which the node reaches its peers and its consensus client; the node
 * finds the one on its class path with {@link java.util.ServiceLoader}.
 */
public interface NetworkProvider {

  /**
   * Makes the network, not started yet.
   *
   * @param genesis the node's genesis
   * @param mergeContext where the consensus client's new payloads and forkchoice updates go
   * @return the network
   */
  P2PNetwork create(GenesisConfig genesis, MergeContext mergeContext);
}
