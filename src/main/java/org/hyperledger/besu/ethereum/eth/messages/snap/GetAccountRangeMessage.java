package org.hyperledger.besu.ethereum.eth.messages.snap;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;

/** snap GetAccountRange: {@code [requestId, rootHash, startingHash, limitHash, responseBytes]}. */
public final class GetAccountRangeMessage extends AbstractSnapMessageData {

  /**
   * Wraps a payload.
   *
   * @param data the payload, without the request id
   */
  public GetAccountRangeMessage(final Bytes data) {
    super(data);
  }

  @Override
  public int getCode() {
    return SnapProtocol.GET_ACCOUNT_RANGE;
  }
}
