package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/** What the eth message classes share: the code check and writing lists of block hashes. */
final class EthMessages {

  private EthMessages() {}

  /** The payload of a message that must carry the given code. */
  static Bytes payload(final MessageData message, final int code) {
    if (message.getCode() != code) {
      throw new IllegalArgumentException(
          "Message code " + message.getCode() + " where " + code + " was expected");
    }
    return message.getData();
  }

  /** Writes {@code [hash, ...]}. */
  static void writeHashes(final RLPOutput out, final List<Hash> hashes) {
    out.writeList(hashes, (hash, item) -> item.writeBytes(hash.getBytes()));
  }
}
