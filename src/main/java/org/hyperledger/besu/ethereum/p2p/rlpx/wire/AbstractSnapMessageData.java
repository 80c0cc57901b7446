package org.hyperledger.besu.ethereum.p2p.rlpx.wire;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.rlp.BytesValueRLPOutput;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;

/**
 * A snap message. On the wire a snap message is the list {@code [requestId, field...]}: requests
 * are built without the id, which {@link #withRequestId} puts in front when they are sent, while
 * responses keep it and their readers skip it.
 */
public abstract class AbstractSnapMessageData extends AbstractMessageData {

  /**
   * Wraps a payload.
   *
   * @param data the RLP payload
   */
  protected AbstractSnapMessageData(final Bytes data) {
    super(data);
  }

  /**
   * The wire form of a snap request: its fields preceded by the request id.
   *
   * @param message the request, a list of fields without an id
   * @param requestId the request id
   * @return a message with the same code whose list starts with the id
   */
  public static MessageData withRequestId(final MessageData message, final long requestId) {
    final RLPInput in = RLP.input(message.getData());
    in.enterList();
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeLongScalar(requestId);
    while (!in.isEndOfCurrentList()) {
      out.writeRaw(in.readAsRlp().raw());
    }
    out.endList();
    in.leaveList();
    return new RawMessage(message.getCode(), out.encoded());
  }

  /**
   * The request id leading a snap message's list.
   *
   * @param message a snap message as it is on the wire
   * @return the id
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the message has no valid id
   */
  public static long requestId(final MessageData message) {
    final RLPInput in = RLP.input(message.getData());
    in.enterList();
    return in.readLongScalar();
  }
}
