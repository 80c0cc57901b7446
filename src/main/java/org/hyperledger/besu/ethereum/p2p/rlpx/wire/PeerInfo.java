package org.hyperledger.besu.ethereum.p2p.rlpx.wire;

import org.apache.tuweni.bytes.Bytes;

/** What a peer said about itself when the connection was made. */
public final class PeerInfo {

  private final String clientId;
  private final Bytes nodeId;

  /**
   * Creates the peer's description.
   *
   * @param clientId the client name and version the peer announced
   * @param nodeId the peer's node id (its public key)
   */
  public PeerInfo(final String clientId, final Bytes nodeId) {
    this.clientId = clientId;
    this.nodeId = nodeId;
  }

  /**
   * The client name and version the peer announced.
   *
   * @return the client id
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * The peer's node id.
   *
   * @return the node id
   */
  public Bytes getNodeId() {
    return nodeId;
  }
}
