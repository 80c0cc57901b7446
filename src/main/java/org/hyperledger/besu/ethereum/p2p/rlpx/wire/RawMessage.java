package org.hyperledger.besu.ethereum.p2p.rlpx.wire;

import org.apache.tuweni.bytes.Bytes;

/** A message as it came off the wire: a code and a payload, not yet typed. */
public final class RawMessage extends AbstractMessageData {

  private final int code;

  /**
   * Creates the message.
   *
   * @param code the message code
   * @param data the RLP payload
   */
  public RawMessage(final int code, final Bytes data) {
    super(data);
    this.code = code;
  }

  @Override
  public int getCode() {
    return code;
  }
}
