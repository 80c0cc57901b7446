/*
 * Runs the status handshake of EthProtocolManager over a FakeConnection. On connect the manager
 * sends its own status, and the test replies with a peer status built from the given network and
 * genesis. The result is read from the reason recorded on the connection and from the peers passed
 * to the connect subscription. A mismatch must disconnect the peer and keep it out of the accepted
 * list.
 */
package org.hyperledger.besu.ethereum.eth.manager;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.messages.StatusMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;
import org.junit.jupiter.api.Test;

class EthProtocolManagerTest {

  private static final Hash GENESIS = Hash.hash(Bytes.of(1));
  private static final Hash BEST = Hash.hash(Bytes.of(2));

  private final EthPeers peers = new EthPeers();
  private final List<EthPeer> accepted = new ArrayList<>();
  /**
   * The local node is on network 1 with its head at GENESIS and zero difficulty.
   */
  private final EthProtocolManager manager =
      new EthProtocolManager(
          peers,
          BigInteger.ONE,
          GENESIS,
          () -> new EthProtocolManager.LocalHead(GENESIS, Difficulty.ZERO));

  private FakeConnection exchange(final long networkId, final Hash genesis) {
    // The subscription is made on each call, and each test calls exchange once on fresh fields.
    peers.subscribeConnect(accepted::add);
    final FakeConnection connection = new FakeConnection(EthProtocol.ETH68);
    manager.onConnect(connection);
    // The first message sent must be the manager's own status carrying its genesis.
    assertThat(StatusMessage.readFrom(connection.sent.getFirst()).genesisHash()).isEqualTo(GENESIS);
    manager.onMessage(
        EthProtocol.ETH68,
        connection,
        StatusMessage.create(68, BigInteger.valueOf(networkId), Difficulty.ZERO, BEST, genesis));
    return connection;
  }

  @Test
  void acceptsPeerOfSameNetworkAndGenesis() {
    final FakeConnection connection = exchange(1, GENESIS);
    assertThat(connection.disconnectReason).isEmpty();
    assertThat(accepted).hasSize(1);
    // The accepted peer's best block is taken from the status it sent.
    assertThat(accepted.getFirst().chainState().getBestBlock().getHash()).isEqualTo(BEST);
  }

  @Test
  void refusesPeerOfAnotherNetwork() {
    // Network 2 against the local network 1.
    assertThat(exchange(2, GENESIS).disconnectReason).contains(DisconnectReason.WRONG_NETWORK);
    assertThat(accepted).isEmpty();
  }

  @Test
  void refusesPeerOfAnotherGenesis() {
    // BEST is passed as the peer's genesis, so it differs from the local genesis.
    assertThat(exchange(1, BEST).disconnectReason).contains(DisconnectReason.WRONG_GENESIS);
    assertThat(accepted).isEmpty();
  }
}
