package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import java.util.Optional;

import org.hyperledger.besu.ethereum.eth.manager.EthPeer;

/**
 * A failed request, described by a {@link Reason} plus the peer involved, if known.
 *
 * <p>The {@link EthPeer} is stored transient so the exception stays serializable. Use {@link
 * #from} to find this exception in a throwable's cause chain.
 */
public final class RequestFailedException extends RuntimeException {

  public enum Reason {
    NO_PEER,
    TIMEOUT,
    DISCONNECTED,
    EMPTY,
    INVALID,
    ERROR,
    STOPPED
  }

  private final Reason reason;
  /**
   * Not serialized, so after deserialization peer() is empty.
   */
  private final transient EthPeer peer;

  public RequestFailedException(final Reason reason, final EthPeer peer, final String message) {
    // Suppression and stack trace are disabled, which keeps this cheap to create on routine
    // request failures.
    super(message, null, false, false);
    this.reason = reason;
    this.peer = peer;
  }

  public Reason reason() {
    return reason;
  }

  public Optional<EthPeer> peer() {
    return Optional.ofNullable(peer);
  }

  /** Finds a {@link RequestFailedException} in a throwable's cause chain, if present. */
  public static Optional<RequestFailedException> from(final Throwable error) {
    // Walks causes outward from the given throwable and returns the first match, which may be the
    // argument itself.
    Throwable current = error;
    while (current != null) {
      if (current instanceof RequestFailedException failure) {
        return Optional.of(failure);
      }
      current = current.getCause();
    }
    return Optional.empty();
  }
}
