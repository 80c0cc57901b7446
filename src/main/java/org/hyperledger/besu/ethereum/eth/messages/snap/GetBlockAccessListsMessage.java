package org.hyperledger.besu.ethereum.eth.messages.snap;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;

/** snap/2 GetBlockAccessLists: {@code [requestId, [blockHash, ...], responseBytes]}. */
public final class GetBlockAccessListsMessage extends AbstractSnapMessageData {

  /**
   * Wraps a payload.
   *
   * @param data the payload, without the request id
   */
  public GetBlockAccessListsMessage(final Bytes data) {
    super(data);
  }

  @Override
  public int getCode() {
    return SnapProtocol.GET_BLOCK_ACCESS_LISTS;
  }
}
