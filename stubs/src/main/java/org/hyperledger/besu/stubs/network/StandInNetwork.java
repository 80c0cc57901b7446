// Stand-in: the Ethereum network around the node, in one object: the peers the node syncs from
// (over an in-process P2PNetwork instead of devp2p) and the consensus client that drives it.
package org.hyperledger.besu.stubs.network;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.consensus.merge.ForkchoiceEvent;
import org.hyperledger.besu.consensus.merge.NewPayloadListener;
import org.hyperledger.besu.consensus.merge.UnverifiedForkchoiceListener;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocolVersion;
import org.hyperledger.besu.ethereum.eth.messages.TransactionsMessage;
import org.hyperledger.besu.ethereum.p2p.network.P2PNetwork;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.PeerInfo;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A network of in-process peers sharing one chain built from the node's genesis file. The chain
 * grows by a block every few seconds; the peers serve it over eth and snap, and announce each new
 * block; as consensus client, the network hands each proof-of-stake block to the node as a new
 * payload and then a forkchoice update. Peers offer eth/68, eth/71, snap/1 and snap/2; each
 * connection agrees on the highest version of each that the node subscribed. A closed connection
 * is replaced by a new peer a few seconds later while the network runs. The transactions of a
 * {@link TransactionsFile} are gossiped to the node, or put in a block, at the block they name;
 * the random changes leave their senders and authorities alone.
 */
public final class StandInNetwork implements P2PNetwork {

  private static final Logger LOG = LoggerFactory.getLogger(StandInNetwork.class);

  private static final List<Capability> OFFERED =
      List.of(
          EthProtocol.ETH68,
          EthProtocol.ETH71,
          SnapProtocolVersion.V1.getCapability(),
          SnapProtocolVersion.V2.getCapability());
  private static final long RECONNECT_MS = 5_000;

  private final StandInChain chain;
  private final Settings settings;
  private final BigInteger networkId;
  private final List<TransactionsFile.Entry> entries;
  private final ScheduledExecutorService clock =
      Executors.newSingleThreadScheduledExecutor(
          Thread.ofPlatform().daemon().name("stand-in-chain").factory());
  private final Random peerIds;
  private final Map<Capability, List<MessageCallback>> subscriptions = new ConcurrentHashMap<>();
  private final List<Consumer<PeerConnection>> connectCallbacks = new CopyOnWriteArrayList<>();
  private final List<DisconnectCallback> disconnectCallbacks = new CopyOnWriteArrayList<>();
  private final List<PeerLink> links = new CopyOnWriteArrayList<>();
  private final List<ConsensusSubscriber> consensus = new CopyOnWriteArrayList<>();
  private volatile boolean running;
  private int peersMade;
  /** The blocks added since the network started, counted on the chain's thread. */
  private long blocksSinceStart;

  /** A node's listeners to the consensus client. */
  private record ConsensusSubscriber(
      NewPayloadListener payloads, UnverifiedForkchoiceListener forkchoices) {}

  private StandInNetwork(
      final StandInChain chain,
      final Settings settings,
      final BigInteger networkId,
      final List<TransactionsFile.Entry> entries) {
    this.chain = chain;
    this.settings = settings;
    this.networkId = networkId;
    this.entries = entries;
    this.peerIds = new Random(~settings.seed());
  }

  /**
   * Builds the chain from a genesis file with the settings of the system properties ({@code
   * stub.blocks}, {@code stub.blockTimeMs}, {@code stub.seed}, {@code stub.peers}, {@code
   * stub.transactionsFile}), builds its first blocks and starts adding one every block time. The
   * peers connect at {@link #start()}. The network id is the genesis chain id, 1 when it has none;
   * the file's transactions are signed for it.
   *
   * @param genesis the node's genesis file
   * @return the network
   * @throws IllegalStateException if the state built from the allocations does not have the
   *     genesis state root
   * @throws IllegalArgumentException if the transactions file is malformed
   */
  public static StandInNetwork start(final GenesisConfig genesis) {
    final Settings settings = Settings.fromSystemProperties();
    final BigInteger networkId = genesis.getConfigOptions().getChainId().orElse(BigInteger.ONE);
    final List<TransactionsFile.Entry> entries =
        settings
            .transactionsFile()
            .map(file -> TransactionsFile.read(file, networkId))
            .orElse(List.of());
    final StandInChain chain =
        StandInChain.fromGenesis(
            genesis, settings.seed(), settings.blockTimeMs(), TransactionsFile.accounts(entries));
    for (int i = 0; i < settings.blocks(); i++) {
      chain.produce(List.of());
    }
    final StandInNetwork network = new StandInNetwork(chain, settings, networkId, entries);
    network.clock.scheduleAtFixedRate(
        network::nextBlock, settings.blockTimeMs(), settings.blockTimeMs(), TimeUnit.MILLISECONDS);
    LOG.info(
        "Stand-in network {} at block {}, a block every {} ms",
        network.networkId,
        chain.head().header().toLogString(),
        settings.blockTimeMs());
    return network;
  }

  /**
   * Makes the network's consensus client drive the node: the current head at once, then every
   * new proof-of-stake block as a new payload followed by a forkchoice update to it.
   *
   * @param payloads receives the new payloads' headers
   * @param forkchoices receives the forkchoice updates
   */
  public void subscribe(
      final NewPayloadListener payloads, final UnverifiedForkchoiceListener forkchoices) {
    final ConsensusSubscriber subscriber = new ConsensusSubscriber(payloads, forkchoices);
    clock.execute(
        () -> {
          consensus.add(subscriber);
          drive(subscriber, chain.head());
        });
  }

  @Override
  public void start() {
    running = true;
    for (int i = 0; i < settings.peers(); i++) {
      connect();
    }
  }

  @Override
  public void stop() {
    running = false;
    clock.shutdownNow();
    // the disconnect reasons know no "client quitting"; the reason is unused on a stop
    links.forEach(link -> link.close(DisconnectReason.USELESS_PEER, false));
  }

  @Override
  public void subscribe(final Capability capability, final MessageCallback callback) {
    subscriptions.computeIfAbsent(capability, c -> new CopyOnWriteArrayList<>()).add(callback);
  }

  @Override
  public void subscribeConnect(final Consumer<PeerConnection> callback) {
    connectCallbacks.add(callback);
  }

  @Override
  public void subscribeDisconnect(final DisconnectCallback callback) {
    disconnectCallbacks.add(callback);
  }

  /** Hands a peer's message to the node's subscribers of its capability. */
  void deliver(final PeerLink link, final Capability capability, final MessageData message) {
    for (final MessageCallback callback : subscriptions.getOrDefault(capability, List.of())) {
      try {
        callback.onMessage(capability, link, message);
      } catch (final RuntimeException e) {
        LOG.warn("The node failed on message {} of {}", message.getCode(), link, e);
      }
    }
  }

  /** Tells the node a connection closed, and replaces the peer while running. */
  void closed(final PeerLink link, final DisconnectReason reason, final boolean byPeer) {
    links.remove(link);
    disconnectCallbacks.forEach(callback -> callback.onDisconnect(link, reason, byPeer));
    if (running) {
      clock.schedule(this::connect, RECONNECT_MS, TimeUnit.MILLISECONDS);
    }
  }

  private void connect() {
    final Set<Capability> agreed = new HashSet<>();
    for (final Capability offered : OFFERED) {
      if (subscriptions.containsKey(offered)) {
        agreed.removeIf(
            c -> c.name().equals(offered.name()) && c.version() < offered.version());
        if (agreed.stream().noneMatch(c -> c.name().equals(offered.name()))) {
          agreed.add(offered);
        }
      }
    }
    if (agreed.stream().noneMatch(c -> c.name().equals(EthProtocol.NAME))) {
      LOG.warn("The node speaks no eth version the stand-in peers offer");
      return;
    }
    final byte[] nodeId = new byte[64];
    final int number;
    synchronized (this) {
      peerIds.nextBytes(nodeId);
      number = ++peersMade;
    }
    final PeerLink link =
        new PeerLink(
            this,
            chain,
            networkId,
            new PeerInfo("stand-in-peer-" + number, Bytes.wrap(nodeId)),
            agreed);
    links.add(link);
    link.open(() -> connectCallbacks.forEach(callback -> callback.accept(link)));
  }

  private void nextBlock() {
    try {
      final long count = ++blocksSinceStart;
      final StandInChain.Block block = chain.produce(due(count, true));
      consensus.forEach(subscriber -> drive(subscriber, block));
      links.forEach(link -> link.announce(block));
      gossip(due(count, false));
    } catch (final RuntimeException e) {
      LOG.error("The stand-in chain failed to add a block", e);
    }
  }

  /** The file's transactions to mine, or to gossip, at a block since the start. */
  private List<Transaction> due(final long count, final boolean mine) {
    return entries.stream()
        .filter(entry -> entry.atBlock() == count && entry.mine() == mine)
        .map(TransactionsFile.Entry::transaction)
        .toList();
  }

  /** Sends transactions to the node in one message through one peer that is past its status. */
  private void gossip(final List<Transaction> transactions) {
    if (transactions.isEmpty()) {
      return;
    }
    final Optional<PeerLink> link = links.stream().filter(PeerLink::isReady).findFirst();
    if (link.isEmpty()) {
      LOG.warn("No peer to gossip {} transaction(s) through", transactions.size());
      return;
    }
    LOG.info("Gossiping {} transaction(s) to the node through {}", transactions.size(), link.get());
    link.get()
        .send(
            TransactionsMessage.create(
                transactions.stream().map(tx -> RLP.encode(tx::writeTo)).toList()));
  }

  private void drive(final ConsensusSubscriber subscriber, final StandInChain.Block block) {
    if (chain.isProofOfStake(block)) {
      subscriber.payloads().onNewPayload(block.header());
      subscriber.forkchoices().onNewUnverifiedForkchoice(new ForkchoiceEvent(block.header().getHash()));
    }
  }
}
