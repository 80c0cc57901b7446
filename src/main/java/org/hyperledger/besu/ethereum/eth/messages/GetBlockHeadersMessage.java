package org.hyperledger.besu.ethereum.eth.messages;

import java.util.function.Consumer;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/**
 * eth GetBlockHeaders: {@code [origin, maxHeaders, skip, reverse]}, the origin a block hash or a
 * block number.
 */
public final class GetBlockHeadersMessage extends AbstractMessageData {

  private GetBlockHeadersMessage(final Bytes data) {
    super(data);
  }

  /**
   * Asks for headers from a block hash.
   *
   * @param hash the first header's hash
   * @param maxHeaders how many headers at most
   * @param skip the headers skipped between two returned
   * @param reverse true to walk towards lower numbers
   * @return the message
   */
  public static GetBlockHeadersMessage create(
      final Hash hash, final int maxHeaders, final int skip, final boolean reverse) {
    return create(out -> out.writeBytes(hash.getBytes()), maxHeaders, skip, reverse);
  }

  /**
   * Asks for headers from a block number.
   *
   * @param number the first header's number
   * @param maxHeaders how many headers at most
   * @param skip the headers skipped between two returned
   * @param reverse true to walk towards lower numbers
   * @return the message
   */
  public static GetBlockHeadersMessage create(
      final long number, final int maxHeaders, final int skip, final boolean reverse) {
    return create(out -> out.writeLongScalar(number), maxHeaders, skip, reverse);
  }

  private static GetBlockHeadersMessage create(
      final Consumer<RLPOutput> origin,
      final int maxHeaders,
      final int skip,
      final boolean reverse) {
    return new GetBlockHeadersMessage(
        RLP.encode(
            out -> {
              out.startList();
              origin.accept(out);
              out.writeIntScalar(maxHeaders);
              out.writeIntScalar(skip);
              out.writeIntScalar(reverse ? 1 : 0);
              out.endList();
            }));
  }

  @Override
  public int getCode() {
    return EthProtocol.GET_BLOCK_HEADERS;
  }
}
