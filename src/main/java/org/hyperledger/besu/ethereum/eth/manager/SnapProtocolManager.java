package org.hyperledger.besu.ethereum.eth.manager;

import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocolVersion;
import org.hyperledger.besu.ethereum.p2p.network.P2PNetwork;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the snap protocol for the peers the eth protocol accepted: hands their responses to their
 * requests. This node serves no snap requests.
 */
public final class SnapProtocolManager {

  private static final Logger LOG = LoggerFactory.getLogger(SnapProtocolManager.class);

  private final EthPeers ethPeers;

  /**
   * Creates the manager.
   *
   * @param ethPeers the peers the eth protocol keeps
   */
  public SnapProtocolManager(final EthPeers ethPeers) {
    this.ethPeers = ethPeers;
  }

  /**
   * Offers the snap versions on the network.
   *
   * @param network the network
   */
  public void register(final P2PNetwork network) {
    for (final SnapProtocolVersion version : SnapProtocolVersion.values()) {
      network.subscribe(version.getCapability(), this::onMessage);
    }
  }

  /** Handles one snap message of a connection. */
  void onMessage(
      final Capability capability, final PeerConnection connection, final MessageData message) {
    ethPeers
        .peer(connection)
        .filter(EthPeer::isFullyValidated)
        .ifPresent(
            peer -> {
              if (SnapProtocol.isResponse(message.getCode())) {
                peer.dispatchResponse(SnapProtocol.NAME, message);
              } else {
                LOG.trace("Not serving snap request {} of {}", message.getCode(), peer);
              }
            });
  }
}
