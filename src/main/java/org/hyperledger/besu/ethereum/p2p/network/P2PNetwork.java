package org.hyperledger.besu.ethereum.p2p.network;

import java.util.function.Consumer;

import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;

/**
 * The peer-to-peer network as the node sees it: it hands over connections, their messages and
 * their ends. The node subscribes before {@link #start()}; the capabilities it subscribes are
 * those it offers peers.
 */
public interface P2PNetwork {

  /** Starts connecting to peers. */
  void start();

  /** Closes every connection and stops. */
  void stop();

  /**
   * Offers a capability to peers and receives the messages of connections that agreed on its
   * protocol.
   *
   * @param capability the capability offered
   * @param callback receives each incoming message of that protocol
   */
  void subscribe(Capability capability, MessageCallback callback);

  /**
   * Receives each new connection, after the capabilities are agreed and before its messages.
   *
   * @param callback receives the connection
   */
  void subscribeConnect(Consumer<PeerConnection> callback);

  /**
   * Receives the end of every connection, whichever side closed it.
   *
   * @param callback receives the connection and the reason
   */
  void subscribeDisconnect(DisconnectCallback callback);

  /** Receives a message of a subscribed protocol. */
  @FunctionalInterface
  interface MessageCallback {

    /**
     * Handles one message.
     *
     * @param capability the agreed capability the message belongs to
     * @param connection the connection it came from
     * @param message the message, with its code within the protocol
     */
    void onMessage(Capability capability, PeerConnection connection, MessageData message);
  }

  /** Receives the end of a connection. */
  @FunctionalInterface
  interface DisconnectCallback {

    /**
     * Handles the end of a connection.
     *
     * @param connection the connection
     * @param reason why it ended
     * @param initiatedByPeer whether the peer closed it
     */
    void onDisconnect(PeerConnection connection, DisconnectReason reason, boolean initiatedByPeer);
  }
}
