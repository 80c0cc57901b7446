/*
 * Fetches block bodies for known headers over the eth protocol and pairs each body with its
 * header. The request lists the header hashes in list order, the answer is decoded into bodies,
 * and body i is joined to header i, so a short answer fills only the first headers. Then the whole
 * result is checked by asking the fork rules of each header whether its body fits it.
 */
package org.hyperledger.besu.ethereum.eth.manager.peertask.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.manager.EthPeerImmutableAttributes;
import org.hyperledger.besu.ethereum.eth.manager.peertask.InvalidPeerTaskResponseException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.MalformedRlpFromPeerException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTaskValidationResponse;
import org.hyperledger.besu.ethereum.eth.messages.BlockBodiesMessage;
import org.hyperledger.besu.ethereum.eth.messages.GetBlockBodiesMessage;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;
import org.hyperledger.besu.ethereum.rlp.RLPException;

/**
 * Asks a peer for the bodies of blocks whose headers are known. The bodies answer a prefix of the
 * headers, in order, and each must be the one its header commits to.
 */
public class GetSyncBlockBodiesFromPeerTask implements PeerTask<List<SyncBlock>> {

  /**
   * Its order fixes both the hashes sent and which header each returned body is paired with.
   */
  private final List<BlockHeader> headers;
  private final ProtocolSchedule protocolSchedule;

  /**
   * Creates the task.
   *
   * @param headers the headers of the blocks wanted
   * @param protocolSchedule the rules the bodies are checked against
   */
  public GetSyncBlockBodiesFromPeerTask(
      final List<BlockHeader> headers, final ProtocolSchedule protocolSchedule) {
    this.headers = headers;
    this.protocolSchedule = protocolSchedule;
  }

  @Override
  public SubProtocol getSubProtocol() {
    return EthProtocol.get();
  }

  @Override
  public Predicate<EthPeerImmutableAttributes> getPeerRequirementFilter() {
    return EthPeerImmutableAttributes::isFullyValidated;
  }

  @Override
  public MessageData getRequestMessage(final Set<Capability> agreedCapabilities) {
    return GetBlockBodiesMessage.create(headers.stream().map(BlockHeader::getHash).toList());
  }

  @Override
  public List<SyncBlock> processResponse(
      final MessageData messageData, final Set<Capability> agreedCapabilities)
      throws InvalidPeerTaskResponseException, MalformedRlpFromPeerException {
    // A wrong message code is a bad answer rather than bad encoding, so it throws the
    // invalid-response exception instead of the malformed one.
    if (messageData.getCode() != EthProtocol.BLOCK_BODIES) {
      throw new InvalidPeerTaskResponseException(
          "Message code " + messageData.getCode() + " in answer to block bodies");
    }
    final List<SyncBlockBody> bodies;
    try {
      bodies = BlockBodiesMessage.readFrom(messageData).syncBodies();
    } catch (final RLPException e) {
      throw new MalformedRlpFromPeerException(e);
    }
    // Fewer bodies than headers are allowed, more are not: with 3 headers, 2 bodies give blocks
    // for headers 0 and 1, while 4 bodies throw.
    if (bodies.size() > headers.size()) {
      throw new InvalidPeerTaskResponseException(
          bodies.size() + " bodies in answer to " + headers.size() + " headers");
    }
    final List<SyncBlock> blocks = new ArrayList<>(bodies.size());
    // Pairing is by position alone, so a body answered out of order lands on the wrong header and
    // only fails later in validateResult.
    for (int i = 0; i < bodies.size(); i++) {
      blocks.add(new SyncBlock(headers.get(i), bodies.get(i)));
    }
    return blocks;
  }

  @Override
  public PeerTaskValidationResponse validateResult(final List<SyncBlock> blocks) {
    // An empty answer maps to a verdict with no disconnect reason, so the peer is kept.
    if (blocks.isEmpty()) {
      return PeerTaskValidationResponse.NO_RESULTS_RETURNED;
    }
    for (final SyncBlock block : blocks) {
      final BlockHeader header = block.getHeader();
      // The first body that its header's fork rejects ends the check with a verdict that carries a
      // disconnect reason; later blocks are not looked at.
      if (!protocolSchedule.getByBlockHeader(header).isValidBody(header, block.getBody())) {
        return PeerTaskValidationResponse.RESULTS_DO_NOT_MATCH_QUERY;
      }
    }
    return PeerTaskValidationResponse.RESULTS_VALID_AND_GOOD;
  }
}
