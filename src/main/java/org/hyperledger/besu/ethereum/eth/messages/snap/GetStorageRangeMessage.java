package org.hyperledger.besu.ethereum.eth.messages.snap;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;

/**
 * snap GetStorageRanges: {@code [requestId, rootHash, [accountHash, ...], startingHash, limitHash,
 * responseBytes]}.
 */
public final class GetStorageRangeMessage extends AbstractSnapMessageData {

  /**
   * Wraps a payload.
   *
   * @param data the payload, without the request id
   */
  public GetStorageRangeMessage(final Bytes data) {
    super(data);
  }

  @Override
  public int getCode() {
    return SnapProtocol.GET_STORAGE_RANGES;
  }
}
