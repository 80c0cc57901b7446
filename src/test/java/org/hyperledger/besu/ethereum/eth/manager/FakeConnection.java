/*
 * Stands in for a peer connection in tests. It reports the capabilities given at construction and
 * records each sent message in order. It also records the last disconnect reason, and once a
 * reason is recorded, any later send throws PeerNotConnected instead of being recorded.
 */
package org.hyperledger.besu.ethereum.eth.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.PeerInfo;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;

/** An in-memory connection that records what the node sends and why it disconnects. */
final class FakeConnection implements PeerConnection {

  /**
   * These fields are package-visible so that tests can read them directly.
   */
  final List<MessageData> sent = new ArrayList<>();
  Optional<DisconnectReason> disconnectReason = Optional.empty();
  private final Set<Capability> capabilities;

  FakeConnection(final Capability... capabilities) {
    // Set.of throws on duplicate or null capabilities.
    this.capabilities = Set.of(capabilities);
  }

  @Override
  public PeerInfo getPeerInfo() {
    return new PeerInfo("fake", Bytes.fromHexString("0x0102"));
  }

  @Override
  public Set<Capability> getAgreedCapabilities() {
    return capabilities;
  }

  @Override
  public void sendForProtocol(final String protocolName, final MessageData message)
      throws PeerNotConnected {
    // The connection counts as closed once any disconnect reason is stored.
    if (isDisconnected()) {
      throw new PeerNotConnected("closed");
    }
    sent.add(message);
  }

  @Override
  public void disconnect(final DisconnectReason reason) {
    // A second disconnect overwrites the earlier reason.
    disconnectReason = Optional.of(reason);
  }

  @Override
  public boolean isDisconnected() {
    return disconnectReason.isPresent();
  }
}
