package org.hyperledger.besu.ethereum.eth.manager;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The connected eth peers, and who wants to hear when one becomes usable. */
public final class EthPeers {

  private static final Logger LOG = LoggerFactory.getLogger(EthPeers.class);

  private final Map<PeerConnection, EthPeer> peers = new ConcurrentHashMap<>();
  private final Map<Long, Consumer<EthPeer>> connectCallbacks = new ConcurrentHashMap<>();
  private final AtomicLong nextSubscriptionId = new AtomicLong();

  /** Creates an empty peer set. */
  public EthPeers() {}

  /**
   * Calls back with every peer whose status is accepted from now on.
   *
   * @param callback receives the peer
   * @return the id to unsubscribe with
   */
  public long subscribeConnect(final Consumer<EthPeer> callback) {
    final long id = nextSubscriptionId.getAndIncrement();
    connectCallbacks.put(id, callback);
    return id;
  }

  /**
   * Stops a connect subscription.
   *
   * @param subscriptionId the id {@link #subscribeConnect} returned
   */
  public void unsubscribeConnect(final long subscriptionId) {
    connectCallbacks.remove(subscriptionId);
  }

  /**
   * The connected peers, validated or not.
   *
   * @return a snapshot of each peer
   */
  public Stream<EthPeerImmutableAttributes> streamAvailablePeers() {
    return peers.values().stream()
        .filter(peer -> !peer.isDisconnected())
        .map(EthPeerImmutableAttributes::from);
  }

  /**
   * The validated peer with the highest known chain.
   *
   * @return the peer, or empty while no peer's height is known
   */
  public Optional<EthPeer> bestPeerWithHeightEstimate() {
    return streamAvailablePeers()
        .filter(EthPeerImmutableAttributes::isFullyValidated)
        .map(EthPeerImmutableAttributes::ethPeer)
        .filter(peer -> peer.chainState().getEstimatedHeight() > 0)
        .max(Comparator.comparingLong(peer -> peer.chainState().getEstimatedHeight()));
  }

  /** Takes a new connection as a peer not yet validated. */
  EthPeer registerConnection(final PeerConnection connection) {
    final EthPeer peer = new EthPeer(connection);
    peers.put(connection, peer);
    return peer;
  }

  /** The peer of a connection, if it is one. */
  Optional<EthPeer> peer(final PeerConnection connection) {
    return Optional.ofNullable(peers.get(connection));
  }

  /** Makes a peer usable and tells the subscribers. */
  void markValidated(final EthPeer peer) {
    peer.markFullyValidated();
    connectCallbacks
        .values()
        .forEach(
            callback -> {
              try {
                callback.accept(peer);
              } catch (final RuntimeException e) {
                LOG.warn("Peer connect callback failed", e);
              }
            });
  }

  /** Forgets a closed connection and ends its requests. */
  void registerDisconnect(final PeerConnection connection) {
    final EthPeer peer = peers.remove(connection);
    if (peer != null) {
      peer.handleDisconnect();
    }
  }
}
