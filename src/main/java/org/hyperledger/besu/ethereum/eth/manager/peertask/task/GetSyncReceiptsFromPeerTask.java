package org.hyperledger.besu.ethereum.eth.manager.peertask.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.core.encoding.receipt.SyncTransactionReceiptEncoder;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.manager.EthPeerImmutableAttributes;
import org.hyperledger.besu.ethereum.eth.manager.peertask.InvalidPeerTaskResponseException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.MalformedRlpFromPeerException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTaskValidationResponse;
import org.hyperledger.besu.ethereum.eth.messages.GetReceiptsMessage;
import org.hyperledger.besu.ethereum.eth.messages.ReceiptsMessage;
import org.hyperledger.besu.ethereum.mainnet.BodyValidation;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;
import org.hyperledger.besu.ethereum.rlp.RLPException;

/**
 * Asks a peer for the receipts of blocks. The answer covers a prefix of the blocks; from eth/70 on
 * the last block's receipts may stop short, and a request may continue a block from the receipts
 * already received for it. Each block whose receipts are complete must match its receipts root.
 */
public class GetSyncReceiptsFromPeerTask implements PeerTask<GetSyncReceiptsFromPeerTask.Response> {

  /** The first eth version that sends a block's receipts in parts. */
  private static final int PARTIAL_RECEIPTS_VERSION = 70;

  private final Request request;
  private final SyncTransactionReceiptEncoder receiptEncoder;

  /**
   * Creates the task.
   *
   * @param request the blocks wanted, and the receipts of the first already received
   * @param protocolSchedule the network's rules; receipts are checked against the roots alone
   * @param receiptEncoder encodes receipts for the receipts root
   */
  public GetSyncReceiptsFromPeerTask(
      final Request request,
      final ProtocolSchedule protocolSchedule,
      final SyncTransactionReceiptEncoder receiptEncoder) {
    this.request = request;
    this.receiptEncoder = receiptEncoder;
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
    final List<Hash> hashes = request.blocks().stream().map(SyncBlock::getHash).toList();
    // A peer before eth/70 sends a block's receipts whole, so it is asked from the first receipt.
    return ethVersion(agreedCapabilities) >= PARTIAL_RECEIPTS_VERSION
        ? GetReceiptsMessage.create(hashes, request.partialOfFirstBlock().size())
        : GetReceiptsMessage.create(hashes);
  }

  @Override
  public Response processResponse(
      final MessageData messageData, final Set<Capability> agreedCapabilities)
      throws InvalidPeerTaskResponseException, MalformedRlpFromPeerException {
    if (messageData.getCode() != EthProtocol.RECEIPTS) {
      throw new InvalidPeerTaskResponseException(
          "Message code " + messageData.getCode() + " in answer to receipts");
    }
    final int version = ethVersion(agreedCapabilities);
    final ReceiptsMessage.SyncReceipts answer;
    try {
      answer = ReceiptsMessage.readFrom(messageData).syncReceipts(version);
    } catch (final RLPException e) {
      throw new MalformedRlpFromPeerException(e);
    }
    final List<List<SyncTransactionReceipt>> lists = answer.receipts();
    if (lists.size() > request.blocks().size()) {
      throw new InvalidPeerTaskResponseException(
          lists.size() + " receipt lists in answer to " + request.blocks().size() + " blocks");
    }
    final Map<SyncBlock, List<SyncTransactionReceipt>> complete = new LinkedHashMap<>();
    List<SyncTransactionReceipt> partial = List.of();
    for (int i = 0; i < lists.size(); i++) {
      List<SyncTransactionReceipt> receipts = lists.get(i);
      if (i == 0 && version >= PARTIAL_RECEIPTS_VERSION) {
        // The first list continues the receipts already received for the first block.
        receipts = new ArrayList<>(request.partialOfFirstBlock());
        receipts.addAll(lists.getFirst());
      }
      if (i == lists.size() - 1 && answer.lastBlockIncomplete()) {
        partial = List.copyOf(receipts);
      } else {
        complete.put(request.blocks().get(i), List.copyOf(receipts));
      }
    }
    return new Response(complete, partial);
  }

  @Override
  public PeerTaskValidationResponse validateResult(final Response response) {
    // Without a complete block or more receipts for the first one, the answer is no progress.
    if (response.completeCount() == 0
        && response.lastBlockPartialReceipts().size() <= request.partialOfFirstBlock().size()) {
      return PeerTaskValidationResponse.NO_RESULTS_RETURNED;
    }
    for (final Map.Entry<SyncBlock, List<SyncTransactionReceipt>> entry :
        response.completeReceiptsByBlock().entrySet()) {
      if (!matchesRoot(entry.getKey(), entry.getValue())) {
        return PeerTaskValidationResponse.RESULTS_DO_NOT_MATCH_QUERY;
      }
    }
    return PeerTaskValidationResponse.RESULTS_VALID_AND_GOOD;
  }

  private boolean matchesRoot(final SyncBlock block, final List<SyncTransactionReceipt> receipts) {
    try {
      return BodyValidation.receiptsRoot(
              receipts.stream().map(receiptEncoder::encodeForRootCalculation).toList())
          .equals(block.getHeader().getReceiptsRoot());
    } catch (final RLPException e) {
      return false;
    }
  }

  /** The eth version agreed with a peer: the highest eth capability. */
  private static int ethVersion(final Set<Capability> agreedCapabilities) {
    return agreedCapabilities.stream()
        .filter(capability -> EthProtocol.NAME.equals(capability.name()))
        .mapToInt(Capability::version)
        .max()
        .orElse(0);
  }

  /**
   * The blocks whose receipts are wanted.
   *
   * @param blocks the blocks, in order
   * @param partialOfFirstBlock the receipts of the first block already received
   */
  public record Request(List<SyncBlock> blocks, List<SyncTransactionReceipt> partialOfFirstBlock) {}

  /**
   * The receipts an answer brought.
   *
   * @param completeReceiptsByBlock the receipts of each block answered in full, in block order
   * @param lastBlockPartialReceipts the receipts so far of the block after those, if it stopped
   *     short
   */
  public record Response(
      Map<SyncBlock, List<SyncTransactionReceipt>> completeReceiptsByBlock,
      List<SyncTransactionReceipt> lastBlockPartialReceipts) {

    /**
     * How many blocks were answered in full.
     *
     * @return the count
     */
    public int completeCount() {
      return completeReceiptsByBlock.size();
    }
  }
}
