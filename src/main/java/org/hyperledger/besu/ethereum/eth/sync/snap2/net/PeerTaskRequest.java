/*
 * Drives one eth-protocol peer task per peer exchange so it can be used as a sync request. The
 * constructor takes one template task from the supplier and uses it only to reject non-eth tasks
 * and to filter peers. Each message call builds a fresh task and stores it in a volatile field.
 * Decode reads that field, so it needs a prior message call and works against the most recent one.
 * Decode turns parse and validation failures into empty-response or invalid-response exceptions,
 * and runs the task's post-processing only on success.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.eth.manager.EthPeerImmutableAttributes;
import org.hyperledger.besu.ethereum.eth.manager.peertask.InvalidPeerTaskResponseException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.MalformedRlpFromPeerException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTaskExecutorResponseCode;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTaskExecutorResult;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTaskValidationResponse;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;

/**
 * Adapter that turns an existing eth {@code PeerTask} into a {@link SyncRequest}. The work stays in
 * the {@code PeerTask}; this just drives its message/decode methods per peer.
 *
 * <p>{@link #canServe} applies the task's peer requirement filter. Each {@link #message} call takes
 * a fresh task from the supplier; {@link #decode} uses the task built by the latest {@code message}
 * call.
 */
public final class PeerTaskRequest<T> implements SyncRequest<T> {
  /**
   * Called once in the constructor, then once more on every message call.
   */
  private final Supplier<PeerTask<T>> tasks;
  private final Priority priority;
  private final String name;
  private final long minimumPeerHeight;
  /**
   * Never sent to a peer; it only backs the protocol check and canServe.
   */
  private final PeerTask<T> template;
  /**
   * Null until the first message call, and replaced on each later one.
   */
  private volatile PeerTask<T> current;

  public PeerTaskRequest(
      final Supplier<PeerTask<T>> tasks, final Priority priority, final String name) {
    this(tasks, priority, name, 0L);
  }

  public PeerTaskRequest(
      final Supplier<PeerTask<T>> tasks,
      final Priority priority,
      final String name,
      final long minimumPeerHeight) {
    this.tasks = tasks;
    this.priority = priority;
    this.name = name;
    this.minimumPeerHeight = minimumPeerHeight;
    // Throws IllegalArgumentException when the supplied task belongs to a subprotocol other than
    // eth.
    this.template = tasks.get();
    Preconditions.checkArgument(
        EthProtocol.NAME.equals(template.getSubProtocol().getName()),
        "%s is not an eth task",
        name);
  }

  @Override
  public Protocol protocol() {
    return Protocol.ETH;
  }

  @Override
  public Priority priority() {
    return priority;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public long minimumPeerHeight() {
    return minimumPeerHeight;
  }

  @Override
  public boolean canServe(final EthPeer peer) {
    return template.getPeerRequirementFilter().test(EthPeerImmutableAttributes.from(peer));
  }

  @Override
  public MessageData message(final EthPeer peer) {
    final PeerTask<T> task = tasks.get();
    current = task;
    return task.getRequestMessage(peer.getAgreedCapabilities());
  }

  @Override
  public T decode(final MessageData response, final EthPeer peer) {
    // A bare empty RLP list counts as an empty response before any parsing is tried.
    if (RLP.EMPTY_LIST.equals(response.getData())) {
      throw new EmptyResponseException(name + " returned nothing");
    }
    final PeerTask<T> task = current;
    final T result;
    try {
      result = task.processResponse(response, peer.getAgreedCapabilities());
    } catch (InvalidPeerTaskResponseException e) {
      // The boolean flag separates bad content (false) from malformed RLP (true).
      throw new InvalidResponseException(e.getMessage(), false);
    } catch (MalformedRlpFromPeerException e) {
      throw new InvalidResponseException(e.getMessage(), true);
    }
    final PeerTaskValidationResponse validation = task.validateResult(result);
    // Maps to the same empty-response outcome as the bare empty list.
    if (validation == PeerTaskValidationResponse.NO_RESULTS_RETURNED) {
      throw new EmptyResponseException(name + " returned nothing");
    }
    if (validation != PeerTaskValidationResponse.RESULTS_VALID_AND_GOOD) {
      // Any other non-good result carries the validation's disconnect reason, or null if it has
      // none.
      throw new InvalidResponseException(
          name + ": " + validation, validation.getDisconnectReason().orElse(null));
    }
    // Reached only after validation passes, with this peer as the only peer and a SUCCESS code.
    task.postProcessResult(
        new PeerTaskExecutorResult<>(
            Optional.ofNullable(result), PeerTaskExecutorResponseCode.SUCCESS, List.of(peer)));
    return result;
  }
}
