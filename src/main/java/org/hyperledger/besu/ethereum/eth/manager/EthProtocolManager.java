package org.hyperledger.besu.ethereum.eth.manager;

import java.math.BigInteger;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.messages.StatusMessage;
import org.hyperledger.besu.ethereum.p2p.network.P2PNetwork;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection.PeerNotConnected;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the eth protocol on every connection: sends this node's status, accepts the peer once its
 * status names the same network and genesis, then hands responses to the peer's requests and
 * block announcements to its chain state.
 */
public final class EthProtocolManager {

  private static final Logger LOG = LoggerFactory.getLogger(EthProtocolManager.class);

  private final EthPeers ethPeers;
  private final BigInteger networkId;
  private final Hash genesisHash;
  private final Supplier<LocalHead> localHead;
  private volatile Consumer<MessageData> transactionsHandler = message -> {};

  /**
   * This node's best block as its status announces it.
   *
   * @param hash the best block hash
   * @param totalDifficulty its total difficulty
   */
  public record LocalHead(Hash hash, Difficulty totalDifficulty) {}

  /**
   * Creates the manager.
   *
   * @param ethPeers the peers it adds to
   * @param networkId this node's network id
   * @param genesisHash this node's genesis hash
   * @param localHead this node's best block, read at each status sent
   */
  public EthProtocolManager(
      final EthPeers ethPeers,
      final BigInteger networkId,
      final Hash genesisHash,
      final Supplier<LocalHead> localHead) {
    this.ethPeers = ethPeers;
    this.networkId = networkId;
    this.genesisHash = genesisHash;
    this.localHead = localHead;
  }

  /**
   * Offers the eth versions on the network and follows its connections.
   *
   * @param network the network
   */
  public void register(final P2PNetwork network) {
    EthProtocol.SUPPORTED.forEach(capability -> network.subscribe(capability, this::onMessage));
    network.subscribeConnect(this::onConnect);
    network.subscribeDisconnect(
        (connection, reason, initiatedByPeer) -> ethPeers.registerDisconnect(connection));
  }

  /**
   * Hands the Transactions messages of accepted peers to a handler, on the network's thread. A
   * handler that finds a message malformed throws an RLP exception, which disconnects the peer.
   *
   * @param handler receives each message
   */
  public void setTransactionsHandler(final Consumer<MessageData> handler) {
    this.transactionsHandler = handler;
  }

  /** Takes a new connection as a peer and sends it this node's status. */
  void onConnect(final PeerConnection connection) {
    final Optional<Capability> eth =
        connection.getAgreedCapabilities().stream()
            .filter(capability -> EthProtocol.NAME.equals(capability.name()))
            .findFirst();
    if (eth.isEmpty()) {
      connection.disconnect(DisconnectReason.USELESS_PEER);
      return;
    }
    final EthPeer peer = ethPeers.registerConnection(connection);
    final LocalHead head = localHead.get();
    try {
      connection.sendForProtocol(
          EthProtocol.NAME,
          StatusMessage.create(
              eth.get().version(), networkId, head.totalDifficulty(), head.hash(), genesisHash));
    } catch (final PeerNotConnected e) {
      LOG.debug("{} left before the status was sent", peer.getLoggableId());
    }
  }

  /** Handles one eth message of a connection. */
  void onMessage(
      final Capability capability, final PeerConnection connection, final MessageData message) {
    final Optional<EthPeer> maybePeer = ethPeers.peer(connection);
    if (maybePeer.isEmpty()) {
      return;
    }
    final EthPeer peer = maybePeer.get();
    final int code = message.getCode();
    try {
      if (code == EthProtocol.STATUS) {
        handleStatus(peer, StatusMessage.readFrom(message));
      } else if (!peer.isFullyValidated()) {
        LOG.debug("Ignoring eth message {} from {} before its status", code, peer.getLoggableId());
      } else if (EthProtocol.isResponse(code)) {
        peer.dispatchResponse(EthProtocol.NAME, message);
      } else if (code == EthProtocol.NEW_BLOCK_HASHES) {
        handleNewBlockHashes(peer, message);
      } else if (code == EthProtocol.TRANSACTIONS) {
        transactionsHandler.accept(message);
      } else {
        LOG.trace("Ignoring eth message {} from {}", code, peer.getLoggableId());
      }
    } catch (final RLPException e) {
      LOG.debug("Malformed eth message {} from {}", code, peer.getLoggableId(), e);
      peer.disconnect(DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED);
    }
  }

  private void handleStatus(final EthPeer peer, final StatusMessage status) {
    if (peer.isFullyValidated()) {
      LOG.debug("Ignoring a second status from {}", peer.getLoggableId());
    } else if (!networkId.equals(status.networkId())) {
      peer.disconnect(DisconnectReason.WRONG_NETWORK);
    } else if (!genesisHash.equals(status.genesisHash())) {
      peer.disconnect(DisconnectReason.WRONG_GENESIS);
    } else {
      peer.chainState().statusReceived(status.bestHash());
      ethPeers.markValidated(peer);
    }
  }

  /** Reads {@code [[hash, number], ...]} and raises the peer's chain to the highest. */
  private static void handleNewBlockHashes(final EthPeer peer, final MessageData message) {
    final RLPInput in = RLP.input(message.getData());
    in.enterList();
    while (!in.isEndOfCurrentList()) {
      in.enterList();
      final Hash hash = Hash.wrap(in.readBytes32());
      final long number = in.readLongScalar();
      in.leaveList();
      peer.chainState().update(hash, number);
    }
    in.leaveList();
  }
}
