package org.hyperledger.besu.ethereum.eth.messages.snap;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;

/** snap StorageRanges: {@code [requestId, [[[slotHash, value], ...], ...], [proofNode, ...]]}. */
public final class StorageRangeMessage extends AbstractSnapMessageData {

  /**
   * Wraps a payload.
   *
   * @param data the payload
   */
  public StorageRangeMessage(final Bytes data) {
    super(data);
  }

  @Override
  public int getCode() {
    return SnapProtocol.STORAGE_RANGES;
  }
}
