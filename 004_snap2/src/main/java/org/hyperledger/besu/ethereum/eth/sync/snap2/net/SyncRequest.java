package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import java.util.Optional;

import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;

/** One unit of wire work: encode a request, decode the response. */
public interface SyncRequest<T> {

  /** The subprotocol capability a request is sent over. */
  enum Protocol {
    ETH,
    SNAP,
    SNAP2
  }

  /** How important a request is, ordered by {@link #rank()}. */
  enum Priority {
    /**
     * Ranks match declaration order (0, 1, 2). A new constant needs its own rank, because ordering
     * is by rank() and not ordinal().
     */
    PIVOT(0),
    STATE(1),
    HEADERS(2);

    private final int rank;

    Priority(final int rank) {
      this.rank = rank;
    }

    /** The ranking key of this priority. */
    public int rank() {
      return rank;
    }
  }

  /**
   * The capability this request is sent over.
   *
   * @return the capability the request rides on
   */
  Protocol protocol();

  /**
   * The capability this request rides on when issued against a particular peer. Defaults to
   * {@link #protocol}.
   *
   * @param peer the peer the request is about to be issued against
   * @return the subprotocol to send this request over
   */
  default Protocol protocolFor(final EthPeer peer) {
    // Override this when the capability depends on what the peer supports.
    return protocol();
  }

  /**
   * The request's importance.
   *
   * @return the request's priority
   */
  Priority priority();

  /** Name of the request, used in error messages. */
  String name();

  /**
   * Builds the protocol message for the given peer. May record per-request state consumed by
   * {@link #decode}.
   *
   * @param peer the peer that will serve the request
   * @return the wire message to send
   */
  MessageData message(EthPeer peer);

  /**
   * Decodes and validates the response, throwing {@link EmptyResponseException} or {@link
   * InvalidResponseException} on a bad response.
   *
   * @param response the raw wire response
   * @param peer the peer that served it
   * @return the validated result
   */
  T decode(MessageData response, EthPeer peer);

  /**
   * The minimum peer height that can serve this request. {@code 0} means no requirement.
   *
   * @return the minimum serving peer height, or 0 for none
   */
  default long minimumPeerHeight() {
    // 0 means no height requirement.
    return 0L;
  }

  /**
   * Whether the peer can serve this request; true by default.
   *
   * @param peer the peer to test
   * @return true if the peer can serve the request
   */
  default boolean canServe(final EthPeer peer) {
    // Accepts every peer by default; PeerTaskRequest overrides this with its task's peer filter.
    return true;
  }

  /** The peer answered, but with nothing useful. */
  final class EmptyResponseException extends RuntimeException {
    public EmptyResponseException(final String message) {
      // No stack trace or suppression, since empty responses are an expected outcome per request.
      super(message, null, false, false);
    }
  }

  /** The peer sent something invalid; {@link #disconnectReason()} optionally gets it dropped. */
  final class InvalidResponseException extends RuntimeException {
    /**
     * Nullable: null means keep the peer.
     */
    private final org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage
                .DisconnectReason
            disconnect;

    /**
     * Boolean form: {@code true} = malformed message (disconnect with {@code
     * BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED}), {@code false} = no disconnect.
     */
    public InvalidResponseException(final String message, final boolean disconnect) {
      this(
          message,
          disconnect
              ? org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage
                  .DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED
              : null);
    }

    /**
     * Explicit form: a non-null {@code disconnect} is the reason the peer is dropped with; null
     * keeps the peer.
     */
    public InvalidResponseException(
        final String message,
        final org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage
                .DisconnectReason
            disconnect) {
      super(message, null, false, false);
      // Null is allowed here; disconnectReason() turns it into an empty Optional.
      this.disconnect = disconnect;
    }

    /** Empty when the peer should be kept; otherwise the reason it is dropped with. */
    public Optional<org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage
            .DisconnectReason>
        disconnectReason() {
      return Optional.ofNullable(disconnect);
    }
  }
}
