// Stand-in: part of the Ethereum network around the node. One in-process connection between the
// node and a stand-in peer, in place of a devp2p connection to a remote client.
package org.hyperledger.besu.stubs.network;

import java.math.BigInteger;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.eth.messages.StatusMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.PeerInfo;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.RawMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to one stand-in peer. Everything the peer does — reading the node's messages,
 * answering them, announcing blocks, handing messages to the node — runs in order on the
 * connection's own thread, as a socket's reader would. The peer sends its status once connected,
 * drops the node if the node's status names another network or genesis, and answers eth and snap
 * requests only after it.
 */
final class PeerLink implements PeerConnection {

  private static final Logger LOG = LoggerFactory.getLogger(PeerLink.class);

  private final StandInNetwork network;
  private final StandInChain chain;
  private final BigInteger networkId;
  private final PeerInfo info;
  private final Set<Capability> agreed;
  private final EthAnswers eth;
  private final SnapAnswers snap;
  private final ExecutorService thread;
  private final AtomicBoolean closed = new AtomicBoolean();
  private volatile boolean statusReceived;

  PeerLink(
      final StandInNetwork network,
      final StandInChain chain,
      final BigInteger networkId,
      final PeerInfo info,
      final Set<Capability> agreed) {
    this.network = network;
    this.chain = chain;
    this.networkId = networkId;
    this.info = info;
    this.agreed = Set.copyOf(agreed);
    this.eth = new EthAnswers(chain);
    this.snap = new SnapAnswers(chain);
    this.thread =
        Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon().name(info.getClientId()).factory());
  }

  @Override
  public PeerInfo getPeerInfo() {
    return info;
  }

  @Override
  public Set<Capability> getAgreedCapabilities() {
    return agreed;
  }

  @Override
  public void sendForProtocol(final String protocolName, final MessageData message)
      throws PeerNotConnected {
    final Capability capability =
        capability(protocolName)
            .orElseThrow(
                () -> new IllegalArgumentException(protocolName + " is not agreed with " + this));
    if (closed.get() || !run(() -> receive(capability, message))) {
      throw new PeerNotConnected(info.getClientId() + " is disconnected");
    }
  }

  @Override
  public void disconnect(final DisconnectReason reason) {
    close(reason, false);
  }

  @Override
  public boolean isDisconnected() {
    return closed.get();
  }

  /**
   * Opens the connection: tells the node, then sends the peer's status.
   *
   * @param onConnect tells the node of the connection
   */
  void open(final Runnable onConnect) {
    run(
        () -> {
          onConnect.run();
          capability(EthProtocol.NAME)
              .ifPresent(
                  capability -> {
                    final StandInChain.Block head = chain.head();
                    toNode(
                        capability,
                        StatusMessage.create(
                            capability.version(),
                            networkId,
                            head.totalDifficulty(),
                            head.header().getHash(),
                            chain.genesis().header().getHash()));
                  });
        });
  }

  /**
   * Announces a new block's hash and number, once the node's status is in.
   *
   * @param block the new head
   */
  void announce(final StandInChain.Block block) {
    run(
        () -> {
          if (statusReceived) {
            final BlockHeader header = block.header();
            toNode(
                capability(EthProtocol.NAME).orElseThrow(),
                new RawMessage(
                    EthProtocol.NEW_BLOCK_HASHES,
                    RLP.encode(
                        out ->
                            out.writeList(
                                List.of(header),
                                (h, item) -> {
                                  item.startList();
                                  item.writeBytes(h.getHash().getBytes());
                                  item.writeLongScalar(h.getNumber());
                                  item.endList();
                                }))));
          }
        });
  }

  /** Whether the connection is open and the node's status is in. */
  boolean isReady() {
    return statusReceived && !closed.get();
  }

  /**
   * Sends the node an eth message on the connection's thread.
   *
   * @param message the message
   */
  void send(final MessageData message) {
    run(() -> toNode(capability(EthProtocol.NAME).orElseThrow(), message));
  }

  /**
   * Closes the connection once and tells the network.
   *
   * @param reason why
   * @param byPeer whether the stand-in peer closed it
   */
  void close(final DisconnectReason reason, final boolean byPeer) {
    if (closed.compareAndSet(false, true)) {
      LOG.debug("{} disconnected by {}: {}", info.getClientId(), byPeer ? "peer" : "node", reason);
      thread.shutdown();
      network.closed(this, reason, byPeer);
    }
  }

  private void receive(final Capability capability, final MessageData message) {
    if (closed.get()) {
      return;
    }
    try {
      final boolean isEth = EthProtocol.NAME.equals(capability.name());
      if (isEth && message.getCode() == EthProtocol.STATUS) {
        checkStatus(StatusMessage.readFrom(message));
      } else if (!statusReceived) {
        close(DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED, true);
      } else if (isEth) {
        eth.answer(message, capability.version()).ifPresent(answer -> toNode(capability, answer));
      } else if (SnapProtocol.NAME.equals(capability.name())) {
        snap.answer(message, capability.version() >= 2)
            .ifPresent(answer -> toNode(capability, answer));
      }
    } catch (final RLPException | IllegalArgumentException e) {
      LOG.debug("Malformed {} message {} from the node", capability, message.getCode(), e);
      close(DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED, true);
    }
  }

  private void checkStatus(final StatusMessage status) {
    if (!networkId.equals(status.networkId())) {
      close(DisconnectReason.WRONG_NETWORK, true);
    } else if (!chain.genesis().header().getHash().equals(status.genesisHash())) {
      close(DisconnectReason.WRONG_GENESIS, true);
    } else {
      statusReceived = true;
    }
  }

  private void toNode(final Capability capability, final MessageData message) {
    if (!closed.get()) {
      network.deliver(this, capability, message);
    }
  }

  private Optional<Capability> capability(final String protocolName) {
    return agreed.stream().filter(c -> c.name().equals(protocolName)).findFirst();
  }

  /** Runs a task on the connection's thread; false once the connection is closed. */
  private boolean run(final Runnable task) {
    try {
      thread.execute(
          () -> {
            try {
              task.run();
            } catch (final RuntimeException e) {
              LOG.warn("{} failed", info.getClientId(), e);
            }
          });
      return true;
    } catch (final RejectedExecutionException e) {
      return false;
    }
  }

  @Override
  public String toString() {
    return info.getClientId();
  }
}
