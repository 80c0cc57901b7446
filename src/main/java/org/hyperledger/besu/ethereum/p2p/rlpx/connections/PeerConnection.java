package org.hyperledger.besu.ethereum.p2p.rlpx.connections;

import java.util.Set;

import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.PeerInfo;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;

/**
 * A live connection to one peer. The network hands out one object per connection and passes that
 * same object to every callback about it.
 */
public interface PeerConnection {

  /**
   * What the peer said about itself.
   *
   * @return the peer's info
   */
  PeerInfo getPeerInfo();

  /**
   * The capabilities both sides agreed on, at most one version per protocol name.
   *
   * @return the agreed capabilities
   */
  Set<Capability> getAgreedCapabilities();

  /**
   * Sends a message of one of the agreed protocols.
   *
   * @param protocolName the protocol name, such as "eth" or "snap"
   * @param message the message
   * @throws PeerNotConnected if the connection is closed
   */
  void sendForProtocol(String protocolName, MessageData message) throws PeerNotConnected;

  /**
   * Closes the connection; the network then reports the disconnect to its subscribers.
   *
   * @param reason why
   */
  void disconnect(DisconnectReason reason);

  /**
   * Whether the connection is closed.
   *
   * @return true once closed
   */
  boolean isDisconnected();

  /** A message could not be sent because the connection is closed. */
  final class PeerNotConnected extends Exception {

    /**
     * Creates the exception.
     *
     * @param message what could not be sent
     */
    public PeerNotConnected(final String message) {
      super(message);
    }
  }
}
