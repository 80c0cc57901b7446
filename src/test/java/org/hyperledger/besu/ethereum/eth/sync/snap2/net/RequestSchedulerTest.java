/*
 * Drives RequestScheduler against in-memory peers to check how a header request ends. Linked
 * headers complete it. A malformed answer fails it as INVALID and disconnects the peer. A local
 * rule failure fails it as ERROR and keeps the peer. A timeout retries on another peer. A fake
 * network captures the connect and message callbacks that EthProtocolManager registers, so tests
 * can inject connections and status messages. Each fake connection answers only header requests,
 * echoing the request id. The scheduler is stopped after every test.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigInteger;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.manager.EthPeers;
import org.hyperledger.besu.ethereum.eth.manager.EthProtocolManager;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetHeadersFromPeerTask;
import org.hyperledger.besu.ethereum.eth.messages.BlockHeadersMessage;
import org.hyperledger.besu.ethereum.eth.messages.StatusMessage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender.Response;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSpec;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSpecBuilder;
import org.hyperledger.besu.ethereum.p2p.network.P2PNetwork;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.PeerInfo;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.RawMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;
import org.hyperledger.besu.metrics.noop.NoOpMetricsSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RequestSchedulerTest {

  /**
   * The local manager and every fake peer's status use this same genesis hash, so the status
   * exchange matches.
   */
  private static final Hash GENESIS = Hash.hash(Bytes.of(1));

  /**
   * Returns one spec for every block number and timestamp, so header checks never depend on fork
   * rules.
   */
  private static final ProtocolSchedule SCHEDULE =
      new ProtocolSchedule() {
        private final ProtocolSpec spec =
            new ProtocolSpecBuilder().blockProcessorBuilder((t, r, m, s, b) -> null).build(this);

        @Override
        public ProtocolSpec getByBlockNumberOrTimestamp(final long number, final long timestamp) {
          return spec;
        }
      };

  /**
   * H2 names H1's hash as its parent, so the pair [H2, H1] is a valid answer to the reverse
   * two-header request.
   */
  private static final BlockHeader H1 = header(1, Hash.ZERO);
  private static final BlockHeader H2 = header(2, H1.getHash());

  private final EthPeers peers = new EthPeers();
  private final Network network = new Network();
  private final RequestScheduler scheduler =
      new RequestScheduler(peers, new NoOpMetricsSystem(), Duration.ofMillis(300), 2, 2, 1);

  {
    // Runs during construction, after the field initializers. It registers a manager that shares
    // the scheduler's peer set, so Network's callbacks are filled before any test connects a peer.
    new EthProtocolManager(
            peers,
            BigInteger.ONE,
            GENESIS,
            () -> new EthProtocolManager.LocalHead(GENESIS, Difficulty.ZERO))
        .register(network);
  }

  /**
   * JUnit builds a fresh instance per test, so each scheduler is stopped here.
   */
  @AfterEach
  void stop() {
    scheduler.stop();
  }

  private static BlockHeader header(final long number, final Hash parent) {
    return new BlockHeader(
        parent, Hash.EMPTY_LIST_HASH, Address.ZERO, Hash.ZERO, Hash.EMPTY_TRIE_HASH,
        Hash.EMPTY_TRIE_HASH, Bytes.wrap(new byte[256]), Difficulty.ZERO, number, 30_000_000, 0,
        1000 + number, Bytes.EMPTY, Hash.ZERO, 0, Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
  }

  /**
   * Wraps a supplier of a reverse two-header fetch from block 2 with HEADERS priority and a label.
   * The schedule is a parameter so a test can substitute failing rules.
   */
  private static PeerTaskRequest<List<BlockHeader>> request(final ProtocolSchedule schedule) {
    return new PeerTaskRequest<>(
        () -> new GetHeadersFromPeerTask(2L, 2, 0, GetHeadersFromPeerTask.Direction.REVERSE, 0,
            schedule),
        SyncRequest.Priority.HEADERS,
        "headers");
  }

  // a validated peer answering every header request with the payload, or silent without one
  private Connection connect(final MessageData answer) {
    // The connection is announced first, so the status message that follows arrives for a peer the
    // manager already knows. The status carries network id 1 and the shared genesis.
    final Connection connection = new Connection(answer);
    network.connect.accept(connection);
    network.messages.onMessage(
        EthProtocol.ETH68,
        connection,
        StatusMessage.create(68, BigInteger.ONE, Difficulty.ZERO, GENESIS, GENESIS));
    return connection;
  }

  @Test
  void linkedHeadersCompleteTheRequest() throws Exception {
    final Connection peer = connect(BlockHeadersMessage.create(List.of(H2, H1)));
    final Response<List<BlockHeader>> response =
        scheduler.submit(request(SCHEDULE)).get(5, TimeUnit.SECONDS);
    assertThat(response.value())
        .extracting(BlockHeader::getHash)
        .containsExactly(H2.getHash(), H1.getHash());
    // The response also reports which peer answered, here the only connected one.
    assertThat(response.peer().getConnection()).isSameAs(peer);
  }

  @Test
  void malformedAnswerFailsTheRequestAndDropsThePeer() {
    // a list holding a byte where a header should be
    final Connection peer =
        connect(new RawMessage(EthProtocol.BLOCK_HEADERS, Bytes.fromHexString("0xc101")));
    // get wraps the failure, so the RequestFailedException is found as the cause.
    assertThatThrownBy(() -> scheduler.submit(request(SCHEDULE)).get(5, TimeUnit.SECONDS))
        .cause()
        .isInstanceOfSatisfying(
            RequestFailedException.class,
            e -> assertThat(e.reason()).isEqualTo(RequestFailedException.Reason.INVALID));
    // A malformed answer also disconnects the peer with the malformed-message reason.
    assertThat(peer.reason)
        .isEqualTo(DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED);
  }

  @Test
  void localFaultFailsTheRequestWithoutBlamingThePeer() {
    final Connection peer = connect(BlockHeadersMessage.create(List.of(H2, H1)));
    // rules that fail locally while the headers are checked
    final ProtocolSchedule broken =
        (number, timestamp) -> {
          // Every schedule lookup throws, so the failure arises locally even though the peer's
          // answer is well formed.
          throw new IllegalStateException("no rules");
        };
    assertThatThrownBy(() -> scheduler.submit(request(broken)).get(5, TimeUnit.SECONDS))
        .cause()
        .isInstanceOfSatisfying(
            RequestFailedException.class,
            e -> assertThat(e.reason()).isEqualTo(RequestFailedException.Reason.ERROR));
    // A local fault is not blamed on the peer, which stays connected.
    assertThat(peer.isDisconnected()).isFalse();
  }

  @Test
  void silentPeerTimesOutAndTheRetryMovesToAnother() throws Exception {
    // A null answer makes this peer record the request but never reply.
    final Connection silent = connect(null);
    final var future = scheduler.submitWithRetries(request(SCHEDULE), 2);
    // Waiting until the silent peer has been asked ensures the first attempt went to it, because
    // the good peer does not exist yet.
    silent.asked.await(5, TimeUnit.SECONDS);
    // The good peer joins only now, so only a retry can reach it. The request allows two attempts.
    final Connection good = connect(BlockHeadersMessage.create(List.of(H2, H1)));
    assertThat(future.get(5, TimeUnit.SECONDS).peer().getConnection()).isSameAs(good);
    // one timeout alone does not drop a peer
    assertThat(silent.isDisconnected()).isFalse();
  }

  /**
   * Keeps only the last callback of each kind; lifecycle and disconnect subscriptions do nothing.
   */
  private static final class Network implements P2PNetwork {

    private Consumer<PeerConnection> connect;
    private MessageCallback messages;

    @Override
    public void start() {}

    @Override
    public void stop() {}

    @Override
    public void subscribe(final Capability capability, final MessageCallback callback) {
      messages = callback;
    }

    @Override
    public void subscribeConnect(final Consumer<PeerConnection> callback) {
      connect = callback;
    }

    @Override
    public void subscribeDisconnect(final DisconnectCallback callback) {}
  }

  /**
   * Not static, so it can reach the enclosing test's network to deliver answers.
   */
  private final class Connection implements PeerConnection {

    private final MessageData answer;
    /**
     * Released on the first header request this connection receives.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Volatile, so the test thread sees a reason that another thread records.
     */
    private volatile DisconnectReason reason;

    private Connection(final MessageData answer) {
      this.answer = answer;
    }

    @Override
    public PeerInfo getPeerInfo() {
      return new PeerInfo("fake", Bytes.of(1));
    }

    @Override
    public Set<Capability> getAgreedCapabilities() {
      return Set.of(EthProtocol.ETH68);
    }

    @Override
    public void sendForProtocol(final String protocolName, final MessageData message) {
      // Only header requests are answered; every other outgoing message, including status, is
      // dropped.
      if (message.getCode() != EthProtocol.GET_BLOCK_HEADERS) {
        return;
      }
      asked.countDown();
      if (answer != null) {
        final EthProtocol eth = EthProtocol.get();
        // The answer goes straight back through the manager's callback, wrapped with the request's
        // own id so the scheduler can match it to the pending request.
        network.messages.onMessage(
            EthProtocol.ETH68, this, eth.wrapRequest(answer, eth.requestIdOf(message)));
      }
    }

    @Override
    public void disconnect(final DisconnectReason reason) {
      this.reason = reason;
    }

    @Override
    public boolean isDisconnected() {
      // The connection counts as disconnected once any reason has been recorded.
      return reason != null;
    }
  }
}
