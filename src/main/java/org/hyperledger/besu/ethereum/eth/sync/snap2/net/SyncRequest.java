package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import java.util.Optional;

import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage;

/** A sync request: what to send, and how to turn the peer's answer into a typed result. */
public interface SyncRequest<T> {

  /**
   * Wire protocol a request is sent under; a request may resolve to another one per peer through
   * protocolFor.
   */
  enum Protocol {
    ETH,
    SNAP,
    SNAP2
  }

  /** Urgency, most first. */
  enum Priority {
    /**
     * Lower rank is more urgent, so PIVOT at 0 comes before BODIES at 3.
     */
    PIVOT(0),
    STATE(1),
    HEADERS(2),
    BODIES(3);

    private final int rank;

    Priority(final int rank) {
      this.rank = rank;
    }

    public int rank() {
      return rank;
    }
  }

  Protocol protocol();

  /** The protocol the peer resolves this request under; by default {@link #protocol()}. */
  default Protocol protocolFor(final EthPeer peer) {
    return protocol();
  }

  Priority priority();

  /** Human-readable name. */
  String name();

  MessageData message(EthPeer peer);

  /** Decode then validate against the request. Throws on an unusable answer. */
  T decode(MessageData response, EthPeer peer);

  /** Lowest peer head that can answer; 0 for requests any peer can serve. */
  default long minimumPeerHeight() {
    return 0L;
  }

  /** Extra eligibility predicate; {@link #minimumPeerHeight()} covers the common case. */
  default boolean canServe(final EthPeer peer) {
    return true;
  }

  /** The peer answered but had no data. */
  final class EmptyResponseException extends RuntimeException {
    public EmptyResponseException(final String message) {
      // No cause, suppression or stack trace: these mark a bad answer, and only the message is
      // used.
      super(message, null, false, false);
    }
  }

  /** The peer answered with data that fails validation. */
  final class InvalidResponseException extends RuntimeException {
    private final DisconnectMessage.DisconnectReason disconnect;

    public InvalidResponseException(final String message, final boolean disconnect) {
      // true maps to a malformed-message breach; false leaves the reason null, so the connection
      // is kept.
      this(
          message,
          disconnect
              ? DisconnectMessage.DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED
              : null);
    }

    public InvalidResponseException(
        final String message, final DisconnectMessage.DisconnectReason disconnect) {
      super(message, null, false, false);
      this.disconnect = disconnect;
    }

    /** Disconnect reason to use, or empty to keep the connection. */
    public Optional<DisconnectMessage.DisconnectReason> disconnectReason() {
      return Optional.ofNullable(disconnect);
    }
  }
}
