package org.hyperledger.besu.ethereum.eth.manager.peertask;

import java.util.Optional;

import org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages.DisconnectMessage.DisconnectReason;

/** The verdict on a decoded peer answer, with the reason to drop the peer when it lied. */
public enum PeerTaskValidationResponse {
  /** The answer holds nothing usable. */
  NO_RESULTS_RETURNED(Optional.empty()),
  /** The answer holds more than was asked for. */
  TOO_MANY_RESULTS_RETURNED(
      Optional.of(DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED)),
  /** The answer does not fit the request, for example headers that do not link. */
  RESULTS_DO_NOT_MATCH_QUERY(
      Optional.of(DisconnectReason.BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED)),
  /** The answer is valid. */
  RESULTS_VALID_AND_GOOD(Optional.empty());

  private final Optional<DisconnectReason> disconnectReason;

  PeerTaskValidationResponse(final Optional<DisconnectReason> disconnectReason) {
    this.disconnectReason = disconnectReason;
  }

  /**
   * The reason to disconnect the peer that gave this answer.
   *
   * @return the reason, empty to keep the peer
   */
  public Optional<DisconnectReason> getDisconnectReason() {
    return disconnectReason;
  }
}
