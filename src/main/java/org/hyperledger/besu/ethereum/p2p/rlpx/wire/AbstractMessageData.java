package org.hyperledger.besu.ethereum.p2p.rlpx.wire;

import org.apache.tuweni.bytes.Bytes;

/** A message over a fixed payload; subclasses give the code. */
public abstract class AbstractMessageData implements MessageData {

  /** The RLP payload. */
  protected final Bytes data;

  /**
   * Wraps a payload.
   *
   * @param data the RLP payload
   */
  protected AbstractMessageData(final Bytes data) {
    this.data = data;
  }

  @Override
  public Bytes getData() {
    return data;
  }

  @Override
  public int getSize() {
    return data.size();
  }
}
