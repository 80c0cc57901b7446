package org.hyperledger.besu.ethereum.eth.messages;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;

/**
 * eth/71 BlockAccessLists: {@code [entry, ...]}, an entry the list's RLP or the empty string when
 * the list is not held. Read with {@link BlockAccessListsMessageData#decodeEthResponseRaw}.
 */
public final class BlockAccessListsMessage extends AbstractMessageData {

  private BlockAccessListsMessage(final Bytes data) {
    super(data);
  }

  /**
   * Builds the answer.
   *
   * @param blockAccessLists each list's RLP, empty when not held, in the order asked
   * @return the message
   */
  public static BlockAccessListsMessage createFromRlp(
      final Iterable<Optional<Bytes>> blockAccessLists) {
    return new BlockAccessListsMessage(
        BlockAccessListsMessageData.encodeEthResponseFromRlp(blockAccessLists));
  }

  @Override
  public int getCode() {
    return EthProtocol.BLOCK_ACCESS_LISTS;
  }
}
