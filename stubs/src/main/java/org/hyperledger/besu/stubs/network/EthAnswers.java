// Stand-in: part of the Ethereum network around the node. How the stand-in peers answer the eth
// requests the node sends, from the stand-in chain.
package org.hyperledger.besu.stubs.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.messages.BlockAccessListsMessage;
import org.hyperledger.besu.ethereum.eth.messages.BlockBodiesMessage;
import org.hyperledger.besu.ethereum.eth.messages.BlockHeadersMessage;
import org.hyperledger.besu.ethereum.eth.messages.ReceiptsMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.RawMessage;
import org.hyperledger.besu.ethereum.rlp.BytesValueRLPOutput;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;

/**
 * Answers eth requests ({@code [requestId, request]}): headers by hash or number with skip and
 * direction, bodies, receipts (from eth/70 with the first block's receipts from an index and the
 * flag of a last block cut short) and block access lists. Lists of blocks stop at the first block
 * the chain does not have, and answers stop once they pass a soft byte limit.
 */
final class EthAnswers {

  private static final int MAX_BLOCKS = 1024;
  private static final long MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
  private static final int PARTIAL_RECEIPTS_VERSION = 70;

  private final StandInChain chain;

  EthAnswers(final StandInChain chain) {
    this.chain = chain;
  }

  /**
   * The answer to an eth request.
   *
   * @param request the request as sent, with its id
   * @param ethVersion the agreed eth version
   * @return the response with the request's id; empty for a message that is no request
   * @throws RLPException if the request is malformed
   */
  Optional<MessageData> answer(final MessageData request, final int ethVersion) {
    final int code = request.getCode();
    if (code != EthProtocol.GET_BLOCK_HEADERS
        && code != EthProtocol.GET_BLOCK_BODIES
        && code != EthProtocol.GET_RECEIPTS
        && !(code == EthProtocol.GET_BLOCK_ACCESS_LISTS && ethVersion >= 71)) {
      return Optional.empty();
    }
    final RLPInput in = RLP.input(request.getData());
    in.enterList();
    final long id = in.readLongScalar();
    final MessageData response =
        switch (code) {
          case EthProtocol.GET_BLOCK_HEADERS -> headers(in);
          case EthProtocol.GET_BLOCK_BODIES -> bodies(in);
          case EthProtocol.GET_RECEIPTS -> receipts(in, ethVersion);
          default -> blockAccessLists(in);
        };
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeLongScalar(id);
    out.writeRaw(response.getData());
    out.endList();
    return Optional.of(new RawMessage(response.getCode(), out.encoded()));
  }

  /** {@code [origin, amount, skip, reverse]}, the origin a hash or a number. */
  private MessageData headers(final RLPInput in) {
    in.enterList();
    final Bytes origin = in.readBytes();
    final long amount = Math.min(in.readLongScalar(), MAX_BLOCKS);
    final long step = in.readLongScalar() + 1;
    final boolean reverse = in.readLongScalar() != 0;
    in.leaveList();
    final Optional<StandInChain.Block> start;
    if (origin.size() == 32) {
      start = chain.byHash(Hash.wrap(Bytes32.wrap(origin)));
    } else if (origin.size() <= 8) {
      start = chain.byNumber(origin.isEmpty() ? 0 : origin.toLong());
    } else {
      throw new RLPException("a header origin of " + origin.size() + " bytes");
    }
    final List<BlockHeader> headers = new ArrayList<>();
    long size = 0;
    long number = start.map(block -> block.header().getNumber()).orElse(-1L);
    while (number >= 0 && headers.size() < amount && size < MAX_RESPONSE_BYTES) {
      final Optional<StandInChain.Block> block = chain.byNumber(number);
      if (block.isEmpty()) {
        break;
      }
      headers.add(block.get().header());
      size += RLP.encode(block.get().header()::writeTo).size();
      number = reverse ? number - step : number + step;
    }
    return BlockHeadersMessage.create(headers);
  }

  private MessageData bodies(final RLPInput in) {
    final List<SyncBlockBody> bodies = new ArrayList<>();
    long size = 0;
    for (final StandInChain.Block block : blocks(in)) {
      if (size >= MAX_RESPONSE_BYTES) {
        break;
      }
      bodies.add(block.body());
      size += block.body().getRlp().size();
    }
    return BlockBodiesMessage.create(bodies);
  }

  /**
   * Receipts per block. From eth/70 the request is {@code [firstBlockReceiptIndex, hashes]}, the
   * first block's receipts start at that index, and the answer flags a last block cut short by
   * the byte limit.
   */
  private MessageData receipts(final RLPInput in, final int ethVersion) {
    final boolean partial = ethVersion >= PARTIAL_RECEIPTS_VERSION;
    int from = 0;
    if (partial) {
      in.enterList();
      from = in.readIntScalar();
    }
    final List<StandInChain.Block> blocks = blocks(in);
    if (partial) {
      in.leaveList();
    }
    final List<List<SyncTransactionReceipt>> lists = new ArrayList<>();
    boolean cut = false;
    long size = 0;
    for (final StandInChain.Block block : blocks) {
      if (size >= MAX_RESPONSE_BYTES) {
        break;
      }
      final List<SyncTransactionReceipt> receipts = new ArrayList<>();
      final List<Bytes> all = block.receipts();
      for (int i = lists.isEmpty() ? from : 0; i < all.size(); i++) {
        if (partial && size >= MAX_RESPONSE_BYTES && !receipts.isEmpty()) {
          cut = true;
          break;
        }
        receipts.add(new SyncTransactionReceipt(all.get(i)));
        size += all.get(i).size();
      }
      lists.add(receipts);
      if (cut) {
        break;
      }
    }
    return partial ? ReceiptsMessage.create(lists, cut) : ReceiptsMessage.create(lists);
  }

  private MessageData blockAccessLists(final RLPInput in) {
    final List<Optional<Bytes>> lists = new ArrayList<>();
    long size = 0;
    for (final Hash hash : in.readList(item -> Hash.wrap(item.readBytes32()))) {
      if (lists.size() >= MAX_BLOCKS || size >= MAX_RESPONSE_BYTES) {
        break;
      }
      final Optional<Bytes> list = chain.byHash(hash).flatMap(StandInChain.Block::accessList);
      lists.add(list);
      size += list.map(Bytes::size).orElse(1);
    }
    return BlockAccessListsMessage.createFromRlp(lists);
  }

  /** The blocks of a list of hashes, up to the first one the chain lacks. */
  private List<StandInChain.Block> blocks(final RLPInput in) {
    final List<StandInChain.Block> blocks = new ArrayList<>();
    for (final Hash hash : in.readList(item -> Hash.wrap(item.readBytes32()))) {
      final Optional<StandInChain.Block> block = chain.byHash(hash);
      if (block.isEmpty() || blocks.size() >= MAX_BLOCKS) {
        break;
      }
      blocks.add(block.get());
    }
    return blocks;
  }
}
