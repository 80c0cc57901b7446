package org.hyperledger.besu.ethereum.eth.manager.peertask;

import java.util.Set;
import java.util.function.Predicate;

import org.hyperledger.besu.ethereum.eth.manager.EthPeerImmutableAttributes;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;

/**
 * One request to a peer and the reading of its answer: the message to send, the decoding of the
 * response and the check of what it decoded.
 *
 * @param <T> the result type
 */
public interface PeerTask<T> {

  /**
   * The protocol the request is sent over.
   *
   * @return the protocol
   */
  SubProtocol getSubProtocol();

  /**
   * The peers that may be asked.
   *
   * @return a filter over peer snapshots
   */
  Predicate<EthPeerImmutableAttributes> getPeerRequirementFilter();

  /**
   * The request, without a request id, for a peer with the given capabilities.
   *
   * @param agreedCapabilities the capabilities agreed with the peer
   * @return the request
   */
  MessageData getRequestMessage(Set<Capability> agreedCapabilities);

  /**
   * Decodes the answer, its request id already removed.
   *
   * @param messageData the answer
   * @param agreedCapabilities the capabilities agreed with the peer that answered
   * @return the result
   * @throws InvalidPeerTaskResponseException if the answer is well formed but does not fit the
   *     request
   * @throws MalformedRlpFromPeerException if the answer cannot be decoded
   */
  T processResponse(MessageData messageData, Set<Capability> agreedCapabilities)
      throws InvalidPeerTaskResponseException, MalformedRlpFromPeerException;

  /**
   * Checks a decoded result against the request.
   *
   * @param result the result
   * @return the verdict
   */
  PeerTaskValidationResponse validateResult(T result);

  /**
   * Runs after a result passed validation.
   *
   * @param result the result with the peers involved
   */
  default void postProcessResult(final PeerTaskExecutorResult<T> result) {}
}
