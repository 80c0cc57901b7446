package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocolVersion;
import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.eth.manager.EthPeerImmutableAttributes;
import org.hyperledger.besu.ethereum.eth.manager.EthPeers;
import org.hyperledger.besu.ethereum.eth.manager.RequestManager;
import org.hyperledger.besu.ethereum.p2p.rlpx.connections.PeerConnection;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.metrics.BesuMetricCategory;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.metrics.Counter;
import org.hyperledger.besu.plugin.services.metrics.LabelledMetric;
import org.hyperledger.besu.plugin.services.metrics.LabelledSuppliedMetric;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the SNAP2 sync's requests to the peers.
 *
 * <p>A single loop thread keeps the queue of requests, ordered by priority and then by submission
 * order, and picks for each the free peer with the best observed throughput. Every peer keeps one
 * lane per protocol:
 *
 * <ul>
 *   <li>speed estimates per request type, which choose the peer to ask, preferring peers that are
 *       not behind the height the request needs;
 *   <li>a slot limit that starts at two, grows with successful answers and halves when a request
 *       times out, capping how many requests go to the peer at once;
 *   <li>a cool-off that grows with every failed request.
 * </ul>
 *
 * Answers are decoded and validated on a shared worker pool, so a long read never delays the
 * other peers' answers. A queued request fails once nobody can serve it, and the scheduler listens
 * for peers that connect, so requests waiting only for a peer are served at once.
 */
public final class RequestScheduler implements RequestSender {

  private static final Logger LOG = LoggerFactory.getLogger(RequestScheduler.class);

  // --- tuning -----------------------------------------------------------------------------------
  private static final double INITIAL_BYTES = 64_000.0; // a request's typical answer size: the
  /**
   * Together with INITIAL_BYTES this makes a starting estimate of 64 bytes per millisecond.
   */
  private static final double INITIAL_MILLIS = 1_000.0; // speed estimate until one exists
  private static final int INITIAL_LANE_LIMIT = 2; // the standard room before any proof
  private static final int PEER_REQUEST_LIMIT = 4; // concurrent requests per peer, all protocols
  private static final int MAX_BACKOFF_SECONDS = 30; // cap on the failed-request cool-off
  private static final int CONSECUTIVE_TIMEOUTS_BEFORE_DISCONNECT = 12; // drop a peer that gives
  // no answer this many times in a row
  private static final long RETRY_PAUSE_MILLIS = 1_000; // wait before re-queuing when no capable
  // peer is connected
  private static final double BEHIND_PENALTY = 0.001; // multiplier for peers reporting a lower
  // head, so requests for branch data prefer caught-up peers
  private static final Duration SYNC_REQUEST_TIMEOUT = Duration.ofSeconds(15);
  /**
   * Per lane. PEER_REQUEST_LIMIT still caps the peer's room across both lanes.
   */
  private static final int SYNC_REQUESTS_PER_PEER = 6;

  // --- shared state (owned by the loop) ---------------------------------------------------------
  private final EthPeers ethPeers;
  private final Duration timeout;
  // How long a queued request may wait before it fails when no peer is able to serve it.
  private final Duration queueTimeout;
  private final int maxSnapRequestsPerPeer;
  private final int maxEthRequestsPerPeer;
  private final ScheduledExecutorService loop;
  private final ExecutorService workers;
  private final LongSupplier nanoTime;

  private final LabelledMetric<Counter> requestCounter;
  private final LabelledMetric<Counter> responseBytes;
  private final LabelledMetric<Counter> responseMillis;

  /**
   * Lower rank first, then submission order within a rank.
   */
  private final PriorityQueue<Pending<?>> queue = new PriorityQueue<>(
      Comparator.<Pending<?>>comparingInt(item -> item.request.priority().rank())
          .thenComparingLong(item -> item.sequence));
  private final Map<EthPeer, PeerState> peers = new HashMap<>();
  private final Map<String, Rate> typicalRates = new HashMap<>();
  /**
   * Touched from network threads, workers and stop(), hence concurrent sets.
   */
  private final Set<CompletableFuture<?>> outstanding = ConcurrentHashMap.newKeySet();
  private final Set<Attempt<?>> open = ConcurrentHashMap.newKeySet();
  private long sequence;

  // Listens for peers that connect, so requests waiting only for a peer are served as soon as one
  // shows up. Unsubscribed on stop().
  private final long connectSubscription;

  // What dispatch last observed, published so capacity() and the metrics read without the loop.
  private volatile Map<SyncRequest.Protocol, Integer> capacities = Map.of();
  private volatile int snapInFlight;
  private volatile int ethInFlight;
  private volatile int queued;
  private volatile boolean stopped;
  private boolean dispatchQueued;

  /** Decides and sends every request of the sync on the shared loop. */
  public RequestScheduler(
      final EthPeers ethPeers,
      final MetricsSystem metricsSystem,
      final Duration timeout,
      final int maxSnapRequestsPerPeer,
      final int maxEthRequestsPerPeer,
      final int workerThreads) {
    this(
        ethPeers,
        metricsSystem,
        timeout,
        maxSnapRequestsPerPeer,
        maxEthRequestsPerPeer,
        workerThreads,
        Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("snap2-scheduler").daemon().factory()),
        System::nanoTime);
  }

  /** A scheduler for syncs, using the sync's default tuning. */
  public static RequestScheduler forSync(
      final EthPeers ethPeers, final MetricsSystem metricsSystem, final int workerThreads) {
    return new RequestScheduler(
        ethPeers,
        metricsSystem,
        SYNC_REQUEST_TIMEOUT,
        SYNC_REQUESTS_PER_PEER,
        SYNC_REQUESTS_PER_PEER,
        workerThreads);
  }

  @VisibleForTesting
  RequestScheduler(
      final EthPeers ethPeers,
      final MetricsSystem metricsSystem,
      final Duration timeout,
      final int maxSnapRequestsPerPeer,
      final int maxEthRequestsPerPeer,
      final int workerThreads,
      final ScheduledExecutorService loop,
      final LongSupplier nanoTime) {
    this.ethPeers = ethPeers;
    this.timeout = timeout;
    this.queueTimeout = timeout.multipliedBy(6);
    this.maxSnapRequestsPerPeer = maxSnapRequestsPerPeer;
    this.maxEthRequestsPerPeer = maxEthRequestsPerPeer;
    this.loop = loop;
    this.nanoTime = nanoTime;
    // Executors.newFixedThreadPool rejects a thread count below one.
    this.workers =
        Executors.newFixedThreadPool(
            workerThreads, Thread.ofPlatform().name("snap2-worker-", 0).daemon().factory());

    requestCounter =
        metricsSystem.createLabelledCounter(
            BesuMetricCategory.SYNCHRONIZER,
            "snap2_requests_total",
            "Requests sent by the SNAP2 sync, by type and outcome",
            "request",
            "outcome");
    responseBytes =
        metricsSystem.createLabelledCounter(
            BesuMetricCategory.SYNCHRONIZER,
            "snap2_response_bytes_total",
            "Bytes of the responses received by the SNAP2 sync, by request type",
            "request");
    responseMillis =
        metricsSystem.createLabelledCounter(
            BesuMetricCategory.SYNCHRONIZER,
            "snap2_response_milliseconds_total",
            "Time peers took to answer SNAP2 requests, by request type",
            "request");
    final var inFlight =
        metricsSystem.createLabelledSuppliedGauge(
            BesuMetricCategory.SYNCHRONIZER,
            "snap2_requests_in_flight",
            "Requests of the SNAP2 sync waiting for an answer, by protocol",
            "protocol");
    inFlight.labels(() -> snapInFlight, "snap");
    inFlight.labels(() -> ethInFlight, "eth");
    final var capacity =
        metricsSystem.createLabelledSuppliedGauge(
            BesuMetricCategory.SYNCHRONIZER,
            "snap2_request_capacity",
            "Requests the peers currently accept from the SNAP2 sync, by protocol",
            "protocol");
    capacity.labels(() -> capacities.getOrDefault(SyncRequest.Protocol.SNAP, 0), "snap");
    capacity.labels(() -> capacities.getOrDefault(SyncRequest.Protocol.ETH, 0), "eth");
    metricsSystem.createIntegerGauge(
        BesuMetricCategory.SYNCHRONIZER,
        "snap2_requests_queued",
        "Requests of the SNAP2 sync waiting for a peer",
        () -> queued);

    // The callback runs off the loop, so it hands the dispatch to the loop.
    connectSubscription = ethPeers.subscribeConnect(peer -> execute(this::dispatchSoon));

    // Periodic dispatch as a fallback — the main paths dispatch on their own
    loop.scheduleWithFixedDelay(this::dispatchSafely, 1, 1, TimeUnit.SECONDS);
  }

  @Override
  public ExecutorService workers() {
    return workers;
  }

  @Override
  public <T> CompletableFuture<Response<T>> submit(
      final SyncRequest<T> request, final Set<EthPeer> excluded) {
    return enqueue(request, excluded);
  }

  /** Queues the request to be sent by the loop. */
  private <T> CompletableFuture<Response<T>> enqueue(
      final SyncRequest<T> request, final Set<EthPeer> excluded) {
    // A copy, because send() adds failing peers to the request's exclusions.
    final var pending = new Pending<>(request, new HashSet<>(excluded));
    track(pending.future);
    final boolean accepted =
        !stopped
            && execute(
                () -> {
                  // Sequence and waitingSince are set on the loop, which owns the counter without
                  // synchronisation.
                  pending.sequence = sequence++;
                  pending.waitingSince = nanoTime.getAsLong();
                  queue.add(pending);
                  dispatchSoon();
                });
    if (!accepted) {
      pending.future.completeExceptionally(stoppedFailure());
    }
    return pending.future;
  }

  /** Registers a returned future until it completes, so stop() can fail what it still holds. */
  private void track(final CompletableFuture<?> future) {
    outstanding.add(future);
    // Completed futures leave the set, so it holds only what stop() still has to fail.
    future.whenComplete((response, error) -> outstanding.remove(future));
  }

  @Override
  public <T> CompletableFuture<Response<T>> submitWithRetries(
      final SyncRequest<T> request, final int attempts) {
    final var result = new CompletableFuture<Response<T>>();
    track(result);
    attempt(request, new HashSet<>(), attempts, result);
    return result;
  }

  /**
   * Sends the request through {@code enqueue}; on failure it retries with the failing peer
   * excluded, until the attempts run out.
   */
  private <T> void attempt(
      final SyncRequest<T> request,
      final Set<EthPeer> excluded,
      final int attemptsLeft,
      final CompletableFuture<Response<T>> result) {
    enqueue(request, excluded)
        .whenComplete(
            (response, error) -> {
              if (error == null) {
                result.complete(response);
                return;
              }
              final var failure = RequestFailedException.from(error).orElse(null);
              // A NO_PEER failure while peers were excluded may come from the exclusions alone. It
              // is retried even on the last attempt and costs none. After the clear, a second
              // NO_PEER is charged, so retries stay bounded.
              final boolean leftOut =
                  failure != null
                      && failure.reason() == RequestFailedException.Reason.NO_PEER
                      && !excluded.isEmpty();
              // Failures that aren't a RequestFailedException pass through unchanged and are never
              // retried. STOPPED is never retried. A result already completed by the caller or by
              // stop() ends the chain.
              if (failure == null
                  || (attemptsLeft <= 1 && !leftOut)
                  || failure.reason() == RequestFailedException.Reason.STOPPED
                  || result.isDone()) {
                result.completeExceptionally(failure != null ? failure : error);
                return;
              }
              if (failure.reason() == RequestFailedException.Reason.NO_PEER) {
                // Nobody can serve the request right now — let the excluded peers back in and
                // re-queue after a pause. A request that failed only because of its exclusions
                // costs no attempt.
                excluded.clear();
                final int left = leftOut ? attemptsLeft : attemptsLeft - 1;
                // A null from schedule means the loop is shut down, so the retry can never run.
                if (schedule(() -> attempt(request, excluded, left, result), RETRY_PAUSE_MILLIS)
                    == null) {
                  result.completeExceptionally(stoppedFailure());
                }
              } else {
                // Only a failure that names a peer excludes it. An ERROR carries the peer too, so
                // a local fault also moves the retry elsewhere.
                failure.peer().ifPresent(excluded::add);
                attempt(request, excluded, attemptsLeft - 1, result);
              }
            });
  }

  @Override
  public int peerCount(final SyncRequest.Protocol protocol) {
    return (int) validatedPeers().filter(peer -> speaks(peer, protocol)).count();
  }

  @Override
  public long bestPeerHeight() {
    // The second-best head: one peer above the crowd can park requests for branch data.
    final long[] heights =
        validatedPeers()
            .mapToLong(peer -> peer.chainState().getEstimatedHeight())
            .filter(height -> height > 0)
            .sorted()
            .toArray();
    // Heights are sorted ascending and unknown (zero) heights are dropped. For [100, 105, 200]
    // this returns 105. A lone peer returns its own height, and no heights returns 0.
    return heights.length == 0 ? 0 : heights[Math.max(0, heights.length - 2)];
  }

  @Override
  public int capacity(final SyncRequest.Protocol protocol) {
    final Integer adapted = capacities.get(protocol);
    // Before the first dispatch pass publishes capacities, each capable peer is assumed to take
    // INITIAL_LANE_LIMIT requests.
    return adapted != null ? adapted : peerCount(protocol) * INITIAL_LANE_LIMIT;
  }

  @Override
  public void stop() {
    // stopped is set first so enqueue, send and answer stop entering. Closing the streams may fire
    // onClosed, but the futures are already failed and the loop rejects its book-keeping.
    stopped = true;
    ethPeers.unsubscribeConnect(connectSubscription);
    loop.shutdownNow();
    workers.shutdown();
    final RequestFailedException failure = stoppedFailure();
    outstanding.forEach(future -> future.completeExceptionally(failure));
    open.forEach(attempt -> attempt.stream.close());
  }

  /**
   * Gives the loop a task, swallowing only the shutdown race: {@link #stop()} can shut the loop
   * down the instant after the {@code stopped} check, so this is the one acceptable way a submit
   * may fail to enter — the caller then fails the task's result instead of leaking it.
   *
   * @return whether the task was accepted
   */
  private boolean execute(final Runnable task) {
    try {
      loop.execute(() -> runLogged(task));
      return true;
    } catch (final RejectedExecutionException stopping) {
      LOG.trace("Scheduler loop rejected a task", stopping);
      return false;
    }
  }

  /** Schedules the task on the loop, with the same shutdown-race swallowing as {@link #execute}. */
  private ScheduledFuture<?> schedule(final Runnable task, final long delayMillis) {
    try {
      return loop.schedule(
          () -> runLogged(task), delayMillis, TimeUnit.MILLISECONDS);
    } catch (final RejectedExecutionException stopping) {
      LOG.trace("Scheduler loop rejected a task", stopping);
      return null;
    }
  }

  /** The periodic dispatch: a failure is logged and the next tick tries again. */
  private void dispatchSafely() {
    // An exception escaping a fixed-delay task would cancel all its later runs, so it is logged
    // and swallowed here.
    runLogged(this::dispatch);
  }

  /** Queues a dispatch round on the loop, coalescing repeated triggers into one. */
  private void dispatchSoon() {
    // dispatchQueued is loop-only, so every caller off the loop reaches this through execute. The
    // flag is cleared before dispatch runs, so a trigger raised during a round queues one more.
    if (!dispatchQueued) {
      dispatchQueued = true;
      execute(
          () -> {
            dispatchQueued = false;
            dispatch();
          });
    }
  }

  private static void runLogged(final Runnable task) {
    try {
      task.run();
    } catch (final RuntimeException e) {
      LOG.warn("SNAP2 scheduler task failed", e);
    }
  }

  private Stream<EthPeer> validatedPeers() {
    return ethPeers
        .streamAvailablePeers()
        .filter(EthPeerImmutableAttributes::isFullyValidated)
        .map(EthPeerImmutableAttributes::ethPeer);
  }

  // --- dispatch ---------------------------------------------------------------------------------

  /** Runs on the loop only: forgets disconnected peers, fills the free room from the queue. */
  private void dispatch() {
    if (stopped) {
      return;
    }
    final long now = nanoTime.getAsLong();
    // A disconnected peer's lanes, rates and timeout count are forgotten with it.
    peers.values().removeIf(state -> state.peer.isDisconnected());

    final List<PeerState> candidates = new ArrayList<>();
    validatedPeers()
        .forEach(
            peer -> {
              final var state = peers.computeIfAbsent(peer, this::newPeerState);
              // One room for every request of the peer, whatever its protocol
              state.room = PEER_REQUEST_LIMIT - peer.outstandingRequests();
              candidates.add(state);
            });

    final List<Pending<?>> deferred = new ArrayList<>();
    try {
      Pending<?> pending;
      while ((pending = queue.poll()) != null) {
        // A future already completed, by the caller or by stop(), is dropped from the queue.
        if (pending.future.isDone()) {
          continue; // cancelled while waiting
        }
        try {
          dispatch(pending, candidates, now, deferred);
        } catch (final RuntimeException e) {
          // A fault fails only this request: the peers and the requests behind it get their round.
          LOG.warn("Failed to dispatch a SNAP2 request", e);
          pending.future.completeExceptionally(e);
          countRequest(pending.request.name(), Outcome.ERROR);
        }
      }
    } finally {
      // Deferred requests go back only after the poll loop ends. Re-adding them inside it would
      // poll them again forever. The finally keeps them queued even if a dispatch throws.
      queue.addAll(deferred);
      updateCapacities(candidates, now);
    }
  }

  /** Sends the request, keeps it queued (peers cooling off, none suitable), or fails it. */
  private void dispatch(
      final Pending<?> pending,
      final List<PeerState> candidates,
      final long now,
      final List<Pending<?>> deferred) {
    final PeerState peer = select(pending, candidates, now);
    if (peer != null) {
      send(pending, peer);
      return;
    }
    // queueTimeout is six times the request timeout, for example 90 s for the 15 s sync timeout.
    final boolean expired = now - pending.waitingSince > queueTimeout.toNanos();
    // A request with exclusions fails as soon as only excluded peers could serve it
    final boolean excluding = !pending.excluded.isEmpty();
    // An AVAILABLE server restarts the wait. EXCLUDED fails at once, expired or not. NONE fails
    // only after queueTimeout and otherwise stays queued.
    if (expired || excluding) {
      final Servers servers = servers(pending, candidates);
      if (servers == Servers.AVAILABLE) {
        // a capable peer that isn't excluded exists: restart the wait
        pending.waitingSince = now;
      } else if (expired || servers == Servers.EXCLUDED) {
        // nobody can serve this one now — fail it back to the caller
        countRequest(pending.request.name(), Outcome.NO_PEER);
        pending.future.completeExceptionally(
            failure(
                RequestFailedException.Reason.NO_PEER,
                null,
                "no peer could serve " + pending.request.name()));
        return;
      }
    }
    deferred.add(pending);
  }

  private PeerState newPeerState(final EthPeer peer) {
    return new PeerState(peer, maxSnapRequestsPerPeer, maxEthRequestsPerPeer);
  }

  /**
   * Publishes what the pass observed — per protocol the requests the peers accept now (one peer
   * serves both protocols from the same room), the requests in flight and the queue length.
   */
  private void updateCapacities(final List<PeerState> candidates, final long now) {
    int eth = 0;
    int snap = 0;
    int snap2 = 0;
    int ethBusy = 0;
    int snapBusy = 0;
    for (final PeerState state : candidates) {
      // Every protocol's figure is bounded by the same shared room, so the per-protocol totals are
      // not additive. A peer speaking SNAP and SNAP2 adds its snap lane to both.
      final int snapLane = state.snap.capacity(now, state.room);
      eth += state.eth.capacity(now, state.room);
      if (speaks(state.peer, SyncRequest.Protocol.SNAP)) {
        snap += snapLane;
      }
      if (speaks(state.peer, SyncRequest.Protocol.SNAP2)) {
        snap2 += snapLane;
      }
      ethBusy += state.eth.inFlight;
      snapBusy += state.snap.inFlight;
    }
    capacities =
        Map.of(
            SyncRequest.Protocol.ETH, eth, SyncRequest.Protocol.SNAP, snap,
            SyncRequest.Protocol.SNAP2, snap2);
    ethInFlight = ethBusy;
    snapInFlight = snapBusy;
    queued = queue.size();
  }

  /** Picks the free peer with the best throughput estimate per request in flight. */
  private PeerState select(
      final Pending<?> pending, final List<PeerState> candidates, final long now) {
    PeerState best = null;
    double bestScore = -1;
    final String name = pending.request.name();
    final long minimumHeight = pending.request.minimumPeerHeight();
    for (final PeerState state : candidates) {
      final SyncRequest.Protocol protocol = pending.request.protocolFor(state.peer);
      final Lane lane = state.lane(protocol);
      if (!canTake(state, lane, protocol, pending, now)) {
        continue;
      }
      // Each request in flight divides the throughput estimate. A peer behind minimumHeight keeps
      // a thousandth of its score, so it is chosen only when no caught-up peer can take the
      // request.
      double score =
          rate(lane, name).perMilli()
              / (lane.inFlight + 1)
              * (behind(state.peer, minimumHeight) ? BEHIND_PENALTY : 1);
      // Strictly greater, so ties go to the earlier candidate. Any score, even zero, beats the
      // initial -1.
      if (score > bestScore) {
        bestScore = score;
        best = state;
      }
    }
    return best;
  }

  /** May this peer take the pending request right now — room, connection, lane, exclusion, support. */
  private static boolean canTake(
      final PeerState state,
      final Lane lane,
      final SyncRequest.Protocol protocol,
      final Pending<?> pending,
      final long now) {
    return state.room > 0
        && !state.peer.isDisconnected()
        && lane.isOpen(now)
        && !pending.excluded.contains(state.peer)
        && speaks(state.peer, protocol)
        && pending.request.canServe(state.peer);
  }

  /** Whether any connected peer can serve the pending request, free or busy, excluded or not. */
  private static Servers servers(final Pending<?> pending, final List<PeerState> candidates) {
    boolean excluded = false;
    // Ignores room, lanes and cool-off: this only asks whether anyone could serve the request at
    // all.
    for (final PeerState state : candidates) {
      final EthPeer peer = state.peer;
      if (!peer.isDisconnected()
          && speaks(peer, pending.request.protocolFor(peer))
          && pending.request.canServe(peer)) {
        if (!pending.excluded.contains(peer)) {
          return Servers.AVAILABLE;
        }
        excluded = true;
      }
    }
    return excluded ? Servers.EXCLUDED : Servers.NONE;
  }

  private enum Servers {

    /** Nobody connected can serve the request. */
    NONE,

    /** Every capable peer is excluded by the request. */
    EXCLUDED,

    /** A capable peer that the request doesn't exclude exists, it is just busy right now. */
    AVAILABLE
  }

  // --- the send / answer legs -------------------------------------------------------------------

  /** Runs on the loop only: registers the request at the peer and watches both outcomes. */
  private <T> void send(final Pending<T> pending, final PeerState state) {
    final SyncRequest<T> request = pending.request;
    final EthPeer peer = state.peer;
    final String name = request.name();
    final SyncRequest.Protocol protocol = request.protocolFor(peer);
    final MessageData message = request.message(peer);
    final long sentAt = nanoTime.getAsLong();
    RequestManager.ResponseStream stream = null;
    try {
      stream = peer.send(message, protocolName(protocol));
    } catch (final PeerConnection.PeerNotConnected e) {
      LOG.trace("Peer {} disconnected before sending {}", peer.getLoggableId(), name);
    } catch (final RuntimeException e) {
      LOG.debug("Failed to send {} to {}", name, peer.getLoggableId(), e);
    }
    if (stream == null) {
      // Never reached the wire — exclude the peer and queue the request again, it doesn't fail.
      pending.excluded.add(peer);
      queue.add(pending);
      return;
    }
    final Lane lane = state.lane(protocol);
    lane.inFlight++;
    // Spent room is seen by the remaining requests of the same pass.
    state.room--;
    final Attempt<T> attempt = new Attempt<>(pending, state, lane, name, stream, sentAt);
    open.add(attempt);
    // The timeout is armed before the stream's callback, so a response always finds its timer.
    if (stopped) {
      attempt.timeoutTask = null;
    } else {
      // Armed before stream.then, and timeoutTask is volatile, so a response arriving on a network
      // thread sees its timer.
      attempt.timeoutTask = schedule(() -> onTimeout(attempt), timeout.toMillis());
    }
    if (attempt.timeoutTask == null) {
      // The scheduler is stopping: drop the attempt instead of leaving the stream open. The
      // caller's result is failed with STOPPED by stop().
      stream.close();
      return;
    }
    stream.then(
        (closed, response, forPeer) -> {
          if (response != null) {
            onMessage(attempt, response);
          } else if (closed) {
            onClosed(attempt);
          }
        });
  }

  /**
   * Runs on the peer's network thread: the one-shot state claim decides between the answer, a
   * disconnect and the timeout; decoding the answer runs on a worker.
   */
  private <T> void onMessage(final Attempt<T> attempt, final MessageData message) {
    // Exactly one of onMessage, onClosed and onTimeout moves the attempt out of PENDING. A late
    // answer after a timeout instead releases the slot the timeout kept reserved.
    final boolean claimed =
        attempt.state.compareAndSet(AttemptState.PENDING, AttemptState.DONE);
    if (!claimed && attempt.state.compareAndSet(AttemptState.TIMED_OUT, AttemptState.RELEASED)) {
      execute(
          () -> {
            attempt.lane.abandoned--;
            dispatchSoon();
          });
    }
    // Closed on every path, since a request takes only one answer.
    attempt.stream.close();
    if (!claimed) {
      return; // the timeout or a disconnect won the race, this answer is ignored
    }
    final ScheduledFuture<?> timeoutTask = attempt.timeoutTask;
    if (timeoutTask != null) {
      timeoutTask.cancel(false);
    }
    // At least 1 ms, so a sub-millisecond answer never counts as instantaneous in the rate.
    final long elapsedMillis =
        Math.max(1, TimeUnit.NANOSECONDS.toMillis(nanoTime.getAsLong() - attempt.startedAt));
    final int size = message.getSize();
    try {
      workers.execute(() -> runLogged(() -> answer(attempt, message, size, elapsedMillis)));
    } catch (final RejectedExecutionException stopping) {
      // stop() shut the pools down in the race with this response: the request must still see its
      // failure, or its future waits forever.
      attempt.pending.future.completeExceptionally(stoppedFailure());
    }
  }

  /** Runs on a worker: decodes and validates the answer, then hands the books back to the loop. */
  private <T> void answer(
      final Attempt<T> attempt,
      final MessageData message,
      final int size,
      final long elapsedMillis) {
    if (stopped) {
      return; // stop() already failed the request
    }
    final Answer<T> answer = decode(attempt, message, size);
    // The books go to the loop before the caller's future completes. If the loop is already
    // stopping, the books are dropped and the future still completes.
    execute(() -> recordAnswer(attempt, answer.outcome(), size, elapsedMillis));
    answer.complete(attempt.pending.future);
  }

  /** Decodes the answer into its outcome and the request's result, punishing invalid data. */
  private <T> Answer<T> decode(final Attempt<T> attempt, final MessageData message, final int size) {
    final SyncRequest<T> request = attempt.pending.request;
    final EthPeer peer = attempt.peer.peer;
    try {
      T value = request.decode(message, peer);
      peer.recordUsefulResponse();
      return new Answer<>(Outcome.SUCCESS, new Response<>(value, peer), null);
    } catch (final SyncRequest.EmptyResponseException e) {
      LOG.debug(
          "Empty {} ({} bytes) from {} {} at height {}: {}",
          request.name(),
          size,
          peer.getLoggableId(),
          peer.getConnection().getPeerInfo().getClientId(),
          peer.chainState().getEstimatedHeight(),
          e.getMessage());
      return new Answer<>(
          Outcome.EMPTY, null, failure(RequestFailedException.Reason.EMPTY, peer, e.getMessage()));
    } catch (final SyncRequest.InvalidResponseException e) {
      punish(peer, request, e.getMessage(), e.disconnectReason());
      return new Answer<>(
          Outcome.INVALID,
          null,
          failure(RequestFailedException.Reason.INVALID, peer, e.getMessage()));
    } catch (final RLPException e) {
      punish(
          peer,
          request,
          e.getMessage(),
          Optional.of(
              DisconnectMessage.DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED));
      return new Answer<>(
          Outcome.INVALID, null, failure(RequestFailedException.Reason.INVALID, peer, e.toString()));
    } catch (final RuntimeException e) {
      // a validator fault is a local problem — fail the request, never the peer
      LOG.warn("Failed to process {} from {}", request.name(), peer.getLoggableId(), e);
      return new Answer<>(
          Outcome.ERROR, null, failure(RequestFailedException.Reason.ERROR, peer, e.toString()));
    }
  }

  /** Runs on the loop only: the books, the counters and the next round. */
  private void recordAnswer(
      final Attempt<?> attempt,
      final Outcome outcome,
      final int size,
      final long elapsedMillis) {
    final Lane lane = attempt.lane;
    lane.inFlight--;
    lane.record(outcome, attempt.startedAt, nanoTime.getAsLong());
    measure(lane, attempt.name, outcome, size, elapsedMillis);
    if (outcome == Outcome.SUCCESS) {
      attempt.peer.consecutiveTimeouts = 0;
    }
    countRequest(attempt.name, outcome);
    responseBytes.labels(attempt.name).inc(size);
    responseMillis.labels(attempt.name).inc(elapsedMillis);
    dispatchSoon();
  }

  /**
   * Runs on whatever thread tears the stream down: a spontaneous or locally-initiated close counts
   * as a disconnect for the caller if it beat the response to it.
   */
  private void onClosed(final Attempt<?> attempt) {
    open.remove(attempt);
    if (attempt.state.compareAndSet(AttemptState.PENDING, AttemptState.DONE)) {
      final ScheduledFuture<?> timeoutTask = attempt.timeoutTask;
      if (timeoutTask != null) {
        timeoutTask.cancel(false); // Future.cancel is thread-safe
      }
      // Lane counters are loop-only, so the book-keeping hops to the loop. A disconnect records no
      // lane failure, so it neither shrinks nor cools off the lane.
      execute(
          () -> {
            attempt.lane.inFlight--;
            countRequest(attempt.name, Outcome.DISCONNECTED);
            dispatchSoon();
          });
      attempt.pending.future.completeExceptionally(
          failure(
              RequestFailedException.Reason.DISCONNECTED, attempt.peer.peer, "stream closed"));
    } else if (attempt.state.compareAndSet(AttemptState.TIMED_OUT, AttemptState.RELEASED)) {
      // The timeout already re-ran dispatch; only its reservation of the slot is released here.
      execute(() -> attempt.lane.abandoned--);
    }
    // DONE or RELEASED: decided elsewhere, nothing left to do
  }

  /** Runs on the loop only: the peer did not answer in time — fail the attempt. */
  private void onTimeout(final Attempt<?> attempt) {
    if (!attempt.state.compareAndSet(AttemptState.PENDING, AttemptState.TIMED_OUT)) {
      return; // the response (or a disconnect) has a claim — its own path already won
    }
    // From here the loop owns the verdict: any late response finds TIMED_OUT and steps aside.
    final PeerState state = attempt.peer;
    final Lane lane = attempt.lane;
    lane.inFlight--;
    // The stream is still open, so the slot stays taken until a late answer, a close or abandon()
    // releases it. isOpen() counts abandoned with inFlight.
    lane.abandoned++; // still reserves the slot on the stream's side
    lane.record(Outcome.TIMEOUT, attempt.startedAt, nanoTime.getAsLong());
    // A timeout feeds zero bytes over the full timeout into the lane's rate. With a 15 s timeout,
    // 64000/1000 becomes 51200/3800, so the score drops from 64 to about 13.5 per ms.
    measure(lane, attempt.name, Outcome.TIMEOUT, 0, timeout.toMillis());
    state.consecutiveTimeouts++;
    countRequest(attempt.name, Outcome.TIMEOUT);
    // The stream stays open for a grace period so a late answer can free the slot; abandon()
    // frees it otherwise.
    schedule(() -> abandon(attempt), timeout.toMillis());
    // Counted per peer across both lanes, and only a successful answer resets it. Empty and
    // invalid answers neither reset nor raise it.
    if (state.consecutiveTimeouts >= CONSECUTIVE_TIMEOUTS_BEFORE_DISCONNECT) {
      LOG.debug("Disconnecting {} after repeated timeouts", state.peer.getLoggableId());
      state.peer.disconnect(DisconnectMessage.DisconnectReason.TIMEOUT);
    }
    dispatchSoon();
    attempt.pending.future.completeExceptionally(
        failure(RequestFailedException.Reason.TIMEOUT, state.peer, attempt.name + " timed out"));
  }

  /** A grace period gone without an answer: frees the slot and closes the stream. */
  private void abandon(final Attempt<?> attempt) {
    if (attempt.state.compareAndSet(AttemptState.TIMED_OUT, AttemptState.RELEASED)) {
      attempt.lane.abandoned--;
      attempt.stream.close();
      dispatchSoon();
    }
  }

  private void measure(
      final Lane lane,
      final String name,
      final Outcome outcome,
      final int size,
      final long elapsedMillis) {
    if (outcome == Outcome.ERROR) {
      return; // a local fault says nothing about the peer nor about the request's typical profile
    }
    // Failures enter the lane's own rate as zero bytes over the time spent, which lowers that
    // peer's score. The shared typical rate learns only from successes.
    final int bytes = outcome == Outcome.SUCCESS ? size : 0;
    // A lane's first sample starts from a copy of the request's typical rate, so its updates never
    // move the shared one.
    lane.rates.computeIfAbsent(name, key -> typicalRate(key).copy()).add(bytes, elapsedMillis);
    if (outcome == Outcome.SUCCESS) {
      typicalRate(name).add(size, elapsedMillis); // shared between lanes: successes only
    }
  }

  private Rate rate(final Lane lane, final String name) {
    final Rate rate = lane.rates.get(name);
    // Until a lane has its own samples, it is scored by the request's typical rate.
    return rate != null ? rate : typicalRate(name);
  }

  private Rate typicalRate(final String name) {
    return typicalRates.computeIfAbsent(name, key -> new Rate(INITIAL_BYTES, INITIAL_MILLIS));
  }

  /** Punishes a provably bad answer: typed disconnect, counted otherwise. */
  private void punish(
      final EthPeer peer,
      final SyncRequest<?> request,
      final String reason,
      final Optional<DisconnectMessage.DisconnectReason> disconnect) {
    LOG.debug("Invalid {} from {}: {}", request.name(), peer.getLoggableId(), reason);
    // A typed disconnect reason disconnects the peer. Without one, the answer is only recorded as
    // useless.
    disconnect.ifPresentOrElse(
        peer::disconnect, () -> peer.recordUselessResponse(request.name()));
  }

  private void countRequest(final String name, final Outcome outcome) {
    requestCounter.labels(name, outcome.label).inc();
  }

  private static boolean behind(final EthPeer peer, final long minimumHeight) {
    // A non-positive minimum means no height requirement. An unknown height (zero) never counts as
    // behind.
    if (minimumHeight <= 0) {
      return false;
    }
    final long height = peer.chainState().getEstimatedHeight();
    return height > 0 && height < minimumHeight;
  }

  private static boolean speaks(final EthPeer peer, final SyncRequest.Protocol protocol) {
    return switch (protocol) {
      case ETH -> true; // every peer is taken to speak eth
      case SNAP -> SnapProtocol.isAgreed(peer.getAgreedCapabilities());
      case SNAP2 -> peer.getAgreedCapabilities().contains(SnapProtocolVersion.V2.getCapability());
    };
  }

  private static String protocolName(final SyncRequest.Protocol protocol) {
    return protocol == SyncRequest.Protocol.ETH ? "eth" : "snap";
  }

  private static RequestFailedException failure(
      final RequestFailedException.Reason reason, final EthPeer peer, final String message) {
    return new RequestFailedException(reason, peer, message);
  }

  private static RequestFailedException stoppedFailure() {
    return failure(RequestFailedException.Reason.STOPPED, null, "scheduler stopped");
  }

  // --- per-request state ------------------------------------------------------------------------

  private static final class Pending<T> {

    private final SyncRequest<T> request;
    private final Set<EthPeer> excluded;
    private final CompletableFuture<Response<T>> future = new CompletableFuture<>();
    private long sequence;
    private long waitingSince;

    private Pending(final SyncRequest<T> request, final Set<EthPeer> excluded) {
      this.request = request;
      this.excluded = excluded;
    }
  }

  /**
   * A request in flight. Exactly one of the response, the disconnect or the timeout may win the
   * {@link #state} claim; the losers back off.
   */
  private static final class Attempt<T> {

    private final Pending<T> pending;
    private final PeerState peer;
    private final Lane lane;
    private final String name;
    private final RequestManager.ResponseStream stream;
    private final long startedAt;
    private final AtomicReference<AttemptState> state = new AtomicReference<>(AttemptState.PENDING);
    private volatile ScheduledFuture<?> timeoutTask;

    private Attempt(
        final Pending<T> pending,
        final PeerState peer,
        final Lane lane,
        final String name,
        final RequestManager.ResponseStream stream,
        final long startedAt) {
      this.pending = pending;
      this.peer = peer;
      this.lane = lane;
      this.name = name;
      this.stream = stream;
      this.startedAt = startedAt;
    }
  }

  private enum AttemptState {

    /** Waiting — the claim is still open. */
    PENDING,

    /** A verdict has a claim: the response won, or a disconnect made it moot. */
    DONE,

    /**
     * Declared lost by the timeout: the caller has moved on, and the slot stays reserved until a
     * late answer, a close or the end of the grace period releases it.
     */
    TIMED_OUT,

    /** The timeout's reservation of the slot has been released. */
    RELEASED
  }

  private enum Outcome {
    SUCCESS, // the answer decoded and passed validation
    EMPTY, // the answer carried nothing the request asked for
    INVALID, // the answer proved the peer wrong — a fault to punish
    ERROR, // a local fault while processing the answer — the peer is innocent
    TIMEOUT, // no answer within the deadline
    DISCONNECTED, // the stream closed before an answer
    NO_PEER; // the request found no peer able to serve it

    private final String label = name().toLowerCase(Locale.ROOT);
  }

  /**
   * The books of a decoded answer, handed from a worker back to the loop: a failed request hands
   * its failure instead, already punished where punishment was owed.
   */
  private record Answer<T>(
      Outcome outcome, Response<T> response, RequestFailedException failure) {

    private void complete(final CompletableFuture<Response<T>> future) {
      if (failure == null) {
        future.complete(response);
      } else {
        future.completeExceptionally(failure);
      }
    }
  }

  // --- peer accounting --------------------------------------------------------------------------

  private static final class PeerState {

    private final EthPeer peer;
    private final Lane snap;
    private final Lane eth;
    private int consecutiveTimeouts;
    private int room;

    private PeerState(final EthPeer peer, final int maxSnap, final int maxEth) {
      this.peer = peer;
      this.snap = new Lane(maxSnap);
      this.eth = new Lane(maxEth);
    }

    private Lane lane(final SyncRequest.Protocol protocol) {
      // SNAP and SNAP2 share one lane per peer, and protocolName sends both as "snap".
      return protocol == SyncRequest.Protocol.ETH ? eth : snap;
    }
  }

  /**
   * One protocol's lane to a peer. Its slot limit widens with successful answers, halves when a
   * request times out and the lane cools off after every failed request.
   */
  private static final class Lane {

    private final int max;
    private final Map<String, Rate> rates = new HashMap<>();
    private double limit;
    private int inFlight;

    private int abandoned;

    private int consecutiveFailures;
    private long backoffUntil;

    /** When the newest failure was recorded — failures of requests sent before it are the same verdict. */
    private long failedAt = Long.MIN_VALUE;

    private Lane(final int max) {
      // A non-positive max still allows one slot. The start is two slots, or max if that is
      // smaller.
      this.max = Math.max(1, max);
      this.limit = Math.min(INITIAL_LANE_LIMIT, this.max);
    }

    private int slots() {
      return (int) limit;
    }

    /** Whether the lane is out of its cool-off and has a free slot. */
    private boolean isOpen(final long now) {
      // Abandoned slots count as taken until released.
      return backoffUntil <= now && inFlight + abandoned < slots();
    }

    /** Requests in flight plus those the lane would still take now, within the peer's room. */
    private int capacity(final long now, final int room) {
      final int free = backoffUntil > now ? 0 : Math.max(0, slots() - inFlight - abandoned);
      // For example, slots 4, inFlight 1 and abandoned 1 leave 2 free. A room of 1 then yields 1 +
      // 1 = 2.
      return inFlight + Math.clamp(room, 0, free);
    }

    private void record(final Outcome outcome, final long sentAt, final long now) {
      switch (outcome) {
        case SUCCESS -> { // the only green light
          consecutiveFailures = 0;
          grow();
        }
        // Neither grows nor cools the lane.
        case EMPTY -> {} // carries no speed information (a lane's only peer may lack the data)
        case ERROR -> {} // validator faults judge neither the peer nor the lane
        // TIMEOUT, INVALID and DISCONNECTED reach fail(). DISCONNECTED never gets here, because
        // onClosed records nothing.
        default -> fail(outcome, sentAt, now);
      }
    }

    private void fail(final Outcome outcome, final long sentAt, final long now) {
      // A request sent before the newest failure was recorded belongs to the same failed round, so
      // it adds no back-off step. failedAt starts at Long.MIN_VALUE, so the first failure always
      // counts.
      if (sentAt < failedAt) {
        return; // the same verdict of a round already answered: one failure round, one back-off step
      }
      failedAt = now;
      if (outcome == Outcome.TIMEOUT) {
        // Only a timeout halves the slot limit. Other failures only cool the lane off.
        shrink();
      }
      consecutiveFailures++;
      // Doubling cool-off: failures 1, 2, 3, 4 and 5 give 1, 2, 4, 8 and 16 seconds, and from the
      // sixth on 32 is capped to 30. The shift is capped at 5, so a long failure run never
      // overflows it.
      final long seconds = Math.min(MAX_BACKOFF_SECONDS, 1L << Math.min(consecutiveFailures - 1, 5));
      backoffUntil = now + TimeUnit.SECONDS.toNanos(seconds);
    }

    /** Additive increase: one slot more per full round of successes. */
    private void grow() {
      // limit is fractional and slots() truncates it. From 2.0, each success adds 1/2, so two
      // successes reach 3. Then each adds 1/3, so three more reach 4. The limit never passes max.
      limit = Math.min(max, limit + 1.0 / slots());
    }

    private void shrink() {
      // Halves but never drops below one slot. For example, 5.5 becomes 2.75, which slots() reads
      // as 2.
      limit = Math.max(1, limit / 2);
    }
  }

  /** The typical answer to a request on a lane: bytes arrived over the time spent waiting. */
  private static final class Rate {

    private double bytes;
    private double millis;

    private Rate(final double bytes, final double millis) {
      this.bytes = bytes;
      this.millis = millis;
    }

    private Rate copy() {
      return new Rate(bytes, millis);
    }

    private double perMilli() {
      return bytes / millis;
    }

    private void add(final int bytes, final long millis) {
      // Moving average with weight 0.2 on the newest sample. From the initial 64000 bytes over
      // 1000 ms, a 200000-byte answer in 500 ms gives 91200 over 900, which is about 101 bytes per
      // ms instead of 64.
      this.bytes = 0.8 * this.bytes + 0.2 * bytes;
      this.millis = 0.8 * this.millis + 0.2 * millis;
    }
  }
}
