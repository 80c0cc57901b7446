package org.hyperledger.besu.ethereum.eth.messages.snap;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;

/** snap ByteCodes: {@code [requestId, [code, ...]]}. */
public final class ByteCodesMessage extends AbstractSnapMessageData {

  /**
   * Wraps a payload.
   *
   * @param data the payload
   */
  public ByteCodesMessage(final Bytes data) {
    super(data);
  }

  /**
   * Builds the answer without its request id.
   *
   * @param codes the codes, in the order asked
   * @return the message
   */
  public static ByteCodesMessage create(final List<Bytes> codes) {
    return new ByteCodesMessage(
        RLP.encode(
            out -> {
              out.startList();
              out.writeList(codes, (code, item) -> item.writeBytes(code));
              out.endList();
            }));
  }

  /**
   * Reads a received answer.
   *
   * @param message a message with this code
   * @return the answer
   * @throws IllegalArgumentException if the code is another
   */
  public static ByteCodesMessage readFrom(final MessageData message) {
    if (message instanceof ByteCodesMessage codes) {
      return codes;
    }
    if (message.getCode() != SnapProtocol.BYTECODES) {
      throw new IllegalArgumentException(
          "Message code " + message.getCode() + " is no ByteCodes message");
    }
    return new ByteCodesMessage(message.getData());
  }

  /**
   * Decodes the codes.
   *
   * @param withRequestId whether the payload starts with the request id
   * @return the codes, in the order sent
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the payload is malformed
   */
  public ByteCodes bytecodes(final boolean withRequestId) {
    final RLPInput in = RLP.input(data);
    in.enterList();
    if (withRequestId) {
      in.readLongScalar();
    }
    final List<Bytes> codes = in.readList(RLPInput::readBytes);
    in.leaveList();
    return new ByteCodes(codes);
  }

  @Override
  public int getCode() {
    return SnapProtocol.BYTECODES;
  }

  /**
   * Decoded codes.
   *
   * @param codes the codes, in the order sent
   */
  public record ByteCodes(List<Bytes> codes) {}
}
