package org.hyperledger.besu.ethereum.eth.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection.PeerNotConnected;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connected peer that speaks eth, and snap if agreed: its chain state, its requests in flight per
 * protocol and a count of its useless answers. Compared by identity.
 */
public final class EthPeer {

  private static final Logger LOG = LoggerFactory.getLogger(EthPeer.class);

  /** Useless answers, net of useful ones, after which the peer is dropped. */
  private static final int USELESS_LIMIT = 5;

  private final PeerConnection connection;
  private final ChainState chainState = new ChainState();
  private final Map<String, RequestManager> requestManagers = new HashMap<>();
  private final String loggableId;
  private volatile boolean fullyValidated;
  private int uselessResponses;

  EthPeer(final PeerConnection connection) {
    this.connection = connection;
    final Set<Capability> agreed = connection.getAgreedCapabilities();
    Stream.<SubProtocol>of(EthProtocol.get(), SnapProtocol.get())
        .filter(protocol -> agreed.stream().anyMatch(c -> c.name().equals(protocol.getName())))
        .forEach(
            protocol ->
                requestManagers.put(protocol.getName(), new RequestManager(this, protocol)));
    final Bytes nodeId = connection.getPeerInfo().getNodeId();
    this.loggableId = "Peer " + nodeId.slice(0, Math.min(8, nodeId.size())).toHexString();
  }

  /**
   * The peer's chain as known from its status and announcements.
   *
   * @return the chain state
   */
  public ChainState chainState() {
    return chainState;
  }

  /**
   * The connection to the peer.
   *
   * @return the connection
   */
  public PeerConnection getConnection() {
    return connection;
  }

  /**
   * The capabilities agreed with the peer.
   *
   * @return the agreed capabilities
   */
  public Set<Capability> getAgreedCapabilities() {
    return connection.getAgreedCapabilities();
  }

  /**
   * Whether the connection is closed.
   *
   * @return true once disconnected
   */
  public boolean isDisconnected() {
    return connection.isDisconnected();
  }

  /**
   * Requests in flight to this peer, over all protocols.
   *
   * @return the count
   */
  public int outstandingRequests() {
    return requestManagers.values().stream().mapToInt(RequestManager::outstandingRequests).sum();
  }

  /**
   * Sends a request under a new request id.
   *
   * @param request the request, built without an id
   * @param protocolName "eth" or "snap" (any agreed snap version)
   * @return the stream the response arrives on
   * @throws PeerNotConnected if the peer is gone
   * @throws IllegalArgumentException if the peer did not agree on the protocol
   */
  public RequestManager.ResponseStream send(final MessageData request, final String protocolName)
      throws PeerNotConnected {
    final RequestManager manager = requestManagers.get(protocolName);
    if (manager == null) {
      throw new IllegalArgumentException(loggableId + " does not speak " + protocolName);
    }
    return manager.dispatchRequest(request);
  }

  /**
   * A short id for logs.
   *
   * @return the id
   */
  public String getLoggableId() {
    return loggableId;
  }

  /** Counts a useful answer against the useless ones. */
  public synchronized void recordUsefulResponse() {
    uselessResponses = Math.max(0, uselessResponses - 1);
  }

  /**
   * Counts a useless answer; too many drop the peer.
   *
   * @param requestName the request answered
   */
  public void recordUselessResponse(final String requestName) {
    final boolean drop;
    synchronized (this) {
      drop = ++uselessResponses >= USELESS_LIMIT;
    }
    LOG.debug("Useless {} answer from {}", requestName, loggableId);
    if (drop) {
      disconnect(DisconnectReason.USELESS_PEER);
    }
  }

  /**
   * Closes the connection.
   *
   * @param reason why
   */
  public void disconnect(final DisconnectReason reason) {
    LOG.debug("Disconnecting {}: {}", loggableId, reason);
    connection.disconnect(reason);
  }

  /**
   * Marks whether the peer currently serves snap state; nothing in this node reads the mark.
   *
   * @param isServingSnap whether it serves
   */
  public void setIsServingSnap(final boolean isServingSnap) {}

  boolean isFullyValidated() {
    return fullyValidated;
  }

  void markFullyValidated() {
    fullyValidated = true;
  }

  /** Hands a response to the protocol's requests; a response without a valid id drops the peer. */
  void dispatchResponse(final String protocolName, final MessageData response) {
    final RequestManager manager = requestManagers.get(protocolName);
    if (manager == null) {
      return;
    }
    try {
      manager.dispatchResponse(response);
    } catch (final RLPException e) {
      LOG.debug("Malformed {} response from {}", protocolName, loggableId, e);
      disconnect(DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED);
    }
  }

  /** Closes every open request stream, as the connection is gone. */
  void handleDisconnect() {
    requestManagers.values().forEach(RequestManager::close);
  }

  @Override
  public String toString() {
    return loggableId;
  }
}
