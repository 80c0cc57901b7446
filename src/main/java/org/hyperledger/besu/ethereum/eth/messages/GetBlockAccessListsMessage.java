package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;

/** eth/71 GetBlockAccessLists: {@code [blockHash, ...]}, with no byte limit. */
public final class GetBlockAccessListsMessage extends AbstractMessageData {

  private GetBlockAccessListsMessage(final Bytes data) {
    super(data);
  }

  /**
   * Asks for the block access lists of blocks.
   *
   * @param blockHashes the blocks' hashes
   * @return the message
   */
  public static GetBlockAccessListsMessage create(final List<Hash> blockHashes) {
    return new GetBlockAccessListsMessage(
        RLP.encode(out -> EthMessages.writeHashes(out, blockHashes)));
  }

  @Override
  public int getCode() {
    return EthProtocol.GET_BLOCK_ACCESS_LISTS;
  }
}
