package org.hyperledger.besu.ethereum.eth.manager.peertask.task;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.manager.EthPeerImmutableAttributes;
import org.hyperledger.besu.ethereum.eth.manager.peertask.InvalidPeerTaskResponseException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.MalformedRlpFromPeerException;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTaskValidationResponse;
import org.hyperledger.besu.ethereum.eth.messages.BlockHeadersMessage;
import org.hyperledger.besu.ethereum.eth.messages.GetBlockHeadersMessage;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;
import org.hyperledger.besu.ethereum.rlp.RLPException;

/**
 * Asks a peer for up to {@code maxHeaders} headers from a block hash or number, every {@code skip +
 * 1} blocks in the given direction. The answer must start at the block asked, step by that many
 * numbers, hold valid headers of their fork and, without skip, link each header to the next by
 * parent hash.
 */
public class GetHeadersFromPeerTask implements PeerTask<List<BlockHeader>> {

  /** The order in which the headers are asked: by growing or by falling numbers. */
  public enum Direction {
    /** From the first block upwards. */
    FORWARD,
    /** From the first block downwards. */
    REVERSE
  }

  private final Optional<Hash> blockHash;
  private final long blockNumber;
  private final int maxHeaders;
  private final int skip;
  private final Direction direction;
  private final ProtocolSchedule protocolSchedule;

  /**
   * Asks for headers from a block hash.
   *
   * @param blockHash the first header's hash
   * @param maxHeaders how many headers at most
   * @param skip the blocks skipped between two headers
   * @param direction the direction to walk
   * @param retries how often other peers may be tried; unused, the caller's sender retries
   * @param protocolSchedule the rules the headers are checked against
   */
  public GetHeadersFromPeerTask(
      final Hash blockHash,
      final int maxHeaders,
      final int skip,
      final Direction direction,
      final int retries,
      final ProtocolSchedule protocolSchedule) {
    this(Optional.of(blockHash), 0, maxHeaders, skip, direction, protocolSchedule);
  }

  /**
   * Asks for headers from a block number.
   *
   * @param blockNumber the first header's number
   * @param maxHeaders how many headers at most
   * @param skip the blocks skipped between two headers
   * @param direction the direction to walk
   * @param retries how often other peers may be tried; unused, the caller's sender retries
   * @param protocolSchedule the rules the headers are checked against
   */
  public GetHeadersFromPeerTask(
      final long blockNumber,
      final int maxHeaders,
      final int skip,
      final Direction direction,
      final int retries,
      final ProtocolSchedule protocolSchedule) {
    this(Optional.empty(), blockNumber, maxHeaders, skip, direction, protocolSchedule);
  }

  private GetHeadersFromPeerTask(
      final Optional<Hash> blockHash,
      final long blockNumber,
      final int maxHeaders,
      final int skip,
      final Direction direction,
      final ProtocolSchedule protocolSchedule) {
    this.blockHash = blockHash;
    this.blockNumber = blockNumber;
    this.maxHeaders = maxHeaders;
    this.skip = skip;
    this.direction = direction;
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
    final boolean reverse = direction == Direction.REVERSE;
    return blockHash
        .map(hash -> GetBlockHeadersMessage.create(hash, maxHeaders, skip, reverse))
        .orElseGet(() -> GetBlockHeadersMessage.create(blockNumber, maxHeaders, skip, reverse));
  }

  @Override
  public List<BlockHeader> processResponse(
      final MessageData messageData, final Set<Capability> agreedCapabilities)
      throws InvalidPeerTaskResponseException, MalformedRlpFromPeerException {
    if (messageData.getCode() != EthProtocol.BLOCK_HEADERS) {
      throw new InvalidPeerTaskResponseException(
          "Message code " + messageData.getCode() + " in answer to block headers");
    }
    try {
      return BlockHeadersMessage.readFrom(messageData).getHeaders();
    } catch (final RLPException e) {
      throw new MalformedRlpFromPeerException(e);
    }
  }

  @Override
  public PeerTaskValidationResponse validateResult(final List<BlockHeader> headers) {
    if (headers.isEmpty()) {
      return PeerTaskValidationResponse.NO_RESULTS_RETURNED;
    }
    if (headers.size() > maxHeaders) {
      return PeerTaskValidationResponse.TOO_MANY_RESULTS_RETURNED;
    }
    final BlockHeader first = headers.getFirst();
    final boolean startsRight =
        blockHash.map(first.getHash()::equals).orElse(first.getNumber() == blockNumber);
    if (!startsRight || !isValid(first)) {
      return PeerTaskValidationResponse.RESULTS_DO_NOT_MATCH_QUERY;
    }
    final long step = (skip + 1L) * (direction == Direction.REVERSE ? -1 : 1);
    for (int i = 1; i < headers.size(); i++) {
      final BlockHeader previous = headers.get(i - 1);
      final BlockHeader header = headers.get(i);
      if (header.getNumber() != previous.getNumber() + step || !follows(previous, header)) {
        return PeerTaskValidationResponse.RESULTS_DO_NOT_MATCH_QUERY;
      }
    }
    return PeerTaskValidationResponse.RESULTS_VALID_AND_GOOD;
  }

  /** Whether a header comes rightly after the one before it in the answer. */
  private boolean follows(final BlockHeader previous, final BlockHeader header) {
    if (skip > 0) {
      return isValid(header);
    }
    final BlockHeader parent = direction == Direction.REVERSE ? header : previous;
    final BlockHeader child = direction == Direction.REVERSE ? previous : header;
    return protocolSchedule.getByBlockHeader(child).isValidChild(parent, child);
  }

  private boolean isValid(final BlockHeader header) {
    return protocolSchedule.getByBlockHeader(header).isValidHeader(header);
  }
}
