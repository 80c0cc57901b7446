package org.hyperledger.besu.ethereum.eth.messages.snap;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;

/** snap AccountRange: {@code [requestId, [[accountHash, slimAccount], ...], [proofNode, ...]]}. */
public final class AccountRangeMessage extends AbstractSnapMessageData {

  /**
   * Wraps a payload.
   *
   * @param data the payload
   */
  public AccountRangeMessage(final Bytes data) {
    super(data);
  }

  @Override
  public int getCode() {
    return SnapProtocol.ACCOUNT_RANGE;
  }
}
