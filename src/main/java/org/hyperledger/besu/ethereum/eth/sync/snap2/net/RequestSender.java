package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.hyperledger.besu.ethereum.eth.manager.EthPeer;

/**
 * Sends {@link SyncRequest}s to peers through a future-returning API. Awaiting the returned future
 * is the completion signal.
 */
public interface RequestSender {

  /** A decoded response together with the peer that produced it. */
  record Response<T>(T value, EthPeer peer) {}

  /**
   * Submits a request, optionally kept away from a peer set.
   *
   * @param request the request
   * @param peerConstraint peers not to use; empty excludes none
   * @param <T> the decoded response type
   * @return a future completing with the decoded response and the serving peer
   */
  <T> CompletableFuture<Response<T>> submit(SyncRequest<T> request, Set<EthPeer> peerConstraint);

  /**
   * Submits a request without a peer constraint.
   *
   * @param request the request
   * @param <T> the decoded response type
   * @return a future completing with the decoded response and the serving peer
   */
  default <T> CompletableFuture<Response<T>> submit(final SyncRequest<T> request) {
    // An empty set excludes no peer.
    return submit(request, Set.of());
  }

  /**
   * Submits a request, retrying on failure.
   *
   * @param request the request
   * @param attempts the retry budget
   * @param <T> the decoded response type
   * @return a future completing with the decoded response and the serving peer
   */
  <T> CompletableFuture<Response<T>> submitWithRetries(SyncRequest<T> request, int attempts);

  /**
   * Submits with a default retry budget of 10.
   *
   * @param request the request
   * @param <T> the decoded response type
   * @return a future completing with the decoded response and the serving peer
   */
  default <T> CompletableFuture<Response<T>> submitWithRetries(final SyncRequest<T> request) {
    // Retry budget of 10 attempts.
    return submitWithRetries(request, 10);
  }

  /** The number of peers currently available for the protocol. */
  int peerCount(SyncRequest.Protocol protocol);

  /**
   * The highest best-block height among the currently available peers.
   *
   * @return the best peer height; {@code 0} by default
   */
  default long bestPeerHeight() {
    // Returns 0 unless overridden, so an unknown height looks the same as a height of zero.
    return 0L;
  }

  /**
   * The in-flight capacity for the protocol.
   *
   * @param protocol the protocol
   * @return the capacity
   */
  int capacity(SyncRequest.Protocol protocol);

  /**
   * The executor on which request work runs.
   *
   * @return the worker executor
   */
  Executor workers();

  /** Releases the underlying resources; does nothing by default. */
  default void stop() {}
}
