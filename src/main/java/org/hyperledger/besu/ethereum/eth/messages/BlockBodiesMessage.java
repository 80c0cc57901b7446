package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;

/** eth BlockBodies: {@code [[transactions, ommers, withdrawals?], ...]}. */
public final class BlockBodiesMessage extends AbstractMessageData {

  private BlockBodiesMessage(final Bytes data) {
    super(data);
  }

  /**
   * Builds the answer.
   *
   * @param bodies the bodies, in the order asked
   * @return the message
   */
  public static BlockBodiesMessage create(final List<SyncBlockBody> bodies) {
    return new BlockBodiesMessage(
        RLP.encode(out -> out.writeList(bodies, (body, item) -> item.writeRaw(body.getRlp()))));
  }

  /**
   * Reads a received answer.
   *
   * @param message a message with this code
   * @return the answer
   * @throws IllegalArgumentException if the code is another
   */
  public static BlockBodiesMessage readFrom(final MessageData message) {
    if (message instanceof BlockBodiesMessage bodies) {
      return bodies;
    }
    return new BlockBodiesMessage(EthMessages.payload(message, EthProtocol.BLOCK_BODIES));
  }

  /**
   * Decodes the bodies.
   *
   * @return the bodies, in the order sent
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the payload is malformed
   */
  public List<SyncBlockBody> syncBodies() {
    return RLP.input(data).readList(SyncBlockBody::readFrom);
  }

  @Override
  public int getCode() {
    return EthProtocol.BLOCK_BODIES;
  }
}
