package org.hyperledger.besu.ethereum.p2p.rlpx.wire;

import org.apache.tuweni.bytes.Bytes;

/** A message of a sub-protocol: its code within the protocol and its RLP payload. */
public interface MessageData {

  /**
   * The message code within its protocol.
   *
   * @return the code
   */
  int getCode();

  /**
   * The RLP payload.
   *
   * @return the payload
   */
  Bytes getData();

  /**
   * The payload's size in bytes.
   *
   * @return the size
   */
  int getSize();
}
