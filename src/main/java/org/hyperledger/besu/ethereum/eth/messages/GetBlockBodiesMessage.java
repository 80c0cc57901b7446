package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;

/** eth GetBlockBodies: {@code [blockHash, ...]}. */
public final class GetBlockBodiesMessage extends AbstractMessageData {

  private GetBlockBodiesMessage(final Bytes data) {
    super(data);
  }

  /**
   * Asks for the bodies of blocks.
   *
   * @param blockHashes the blocks' hashes
   * @return the message
   */
  public static GetBlockBodiesMessage create(final List<Hash> blockHashes) {
    return new GetBlockBodiesMessage(RLP.encode(out -> EthMessages.writeHashes(out, blockHashes)));
  }

  @Override
  public int getCode() {
    return EthProtocol.GET_BLOCK_BODIES;
  }
}
