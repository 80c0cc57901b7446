package org.hyperledger.besu.ethereum.eth.manager;

/**
 * A snapshot of a peer, taken so filters see consistent values.
 *
 * @param ethPeer the peer
 * @param isFullyValidated whether the peer's status was accepted
 */
public record EthPeerImmutableAttributes(EthPeer ethPeer, boolean isFullyValidated) {

  /**
   * Takes the snapshot of a peer.
   *
   * @param peer the peer
   * @return its attributes now
   */
  public static EthPeerImmutableAttributes from(final EthPeer peer) {
    return new EthPeerImmutableAttributes(peer, peer.isFullyValidated());
  }
}
