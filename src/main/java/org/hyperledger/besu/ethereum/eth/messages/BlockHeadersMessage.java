package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;

/** eth BlockHeaders: {@code [header, ...]}. */
public final class BlockHeadersMessage extends AbstractMessageData {

  private BlockHeadersMessage(final Bytes data) {
    super(data);
  }

  /**
   * Builds the answer.
   *
   * @param headers the headers, in the order asked
   * @return the message
   */
  public static BlockHeadersMessage create(final List<BlockHeader> headers) {
    return new BlockHeadersMessage(RLP.encode(out -> out.writeList(headers, BlockHeader::writeTo)));
  }

  /**
   * Reads a received answer.
   *
   * @param message a message with this code
   * @return the answer
   * @throws IllegalArgumentException if the code is another
   */
  public static BlockHeadersMessage readFrom(final MessageData message) {
    if (message instanceof BlockHeadersMessage headers) {
      return headers;
    }
    return new BlockHeadersMessage(EthMessages.payload(message, EthProtocol.BLOCK_HEADERS));
  }

  /**
   * Decodes the headers.
   *
   * @return the headers, in the order sent
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the payload is malformed
   */
  public List<BlockHeader> getHeaders() {
    return RLP.input(data).readList(BlockHeader::readFrom);
  }

  @Override
  public int getCode() {
    return EthProtocol.BLOCK_HEADERS;
  }
}
