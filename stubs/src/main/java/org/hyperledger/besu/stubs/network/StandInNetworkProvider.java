// Stand-in: hands the node the stand-in network (peers and consensus client) in place of devp2p
// and the engine API.
package org.hyperledger.besu.stubs.network;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.consensus.merge.MergeContext;
import org.hyperledger.besu.ethereum.p2p.network.NetworkProvider;
import org.hyperledger.besu.ethereum.p2p.network.P2PNetwork;

/** Starts the stand-in network's chain and feeds its consensus events to the node. */
public final class StandInNetworkProvider implements NetworkProvider {

  @Override
  public P2PNetwork create(final GenesisConfig genesis, final MergeContext mergeContext) {
    final StandInNetwork network = StandInNetwork.start(genesis);
    network.subscribe(mergeContext::fireNewPayload, mergeContext::fireNewUnverifiedForkchoice);
    return network;
  }
}
