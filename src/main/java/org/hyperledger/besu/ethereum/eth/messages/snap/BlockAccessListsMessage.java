/*
 * Wraps snap response bytes holding block access lists, where each entry may be absent. The create
 * factories encode through BlockAccessListsMessageData, and readFrom turns a generic message with
 * code 9 into this type. Decoding waits until blockAccessLists is called, so a malformed payload
 * only fails at that point.
 */
package org.hyperledger.besu.ethereum.eth.messages.snap;

import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.messages.BlockAccessListsMessageData;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;

/** A snap message carrying block access lists. */
public final class BlockAccessListsMessage extends AbstractSnapMessageData {

  public BlockAccessListsMessage(final Bytes data) {
    super(data);
  }

  /**
   * Returns the same instance when it already has this type; otherwise it rewraps the raw data,
   * and any code other than 9 throws IllegalArgumentException.
   */
  public static BlockAccessListsMessage readFrom(final MessageData message) {
    if (message instanceof BlockAccessListsMessage blockAccessLists) {
      return blockAccessLists;
    }
    final int code = message.getCode();
    if (code != 9) {
      throw new IllegalArgumentException(
          String.format(
              "Message has code %d and thus is not a BlockAccessListsMessage.", code));
    }
    return new BlockAccessListsMessage(message.getData());
  }

  public static BlockAccessListsMessage create(
      final Iterable<Optional<BlockAccessList>> blockAccessLists) {
    return new BlockAccessListsMessage(
        BlockAccessListsMessageData.encodeSnapResponse(blockAccessLists));
  }

  public static BlockAccessListsMessage createFromRlp(final Iterable<Optional<Bytes>> blockAccessLists) {
    return new BlockAccessListsMessage(
        BlockAccessListsMessageData.encodeSnapResponseFromRlp(blockAccessLists));
  }

  /**
   * Marks every list as present. Each call to the lambda's iterator opens a new stream over the
   * source's spliterator.
   */
  public static BlockAccessListsMessage createFromBlockAccessLists(
      final Iterable<BlockAccessList> blockAccessLists) {
    return create(
        () -> StreamSupport.stream(blockAccessLists.spliterator(), false)
            .map(Optional::of)
            .iterator());
  }

  @Override
  public int getCode() {
    // Must match the code that readFrom accepts.
    return 9;
  }

  public Iterable<Optional<BlockAccessList>> blockAccessLists(final boolean withRequestId) {
    return BlockAccessListsMessageData.decodeSnapResponse(data, withRequestId);
  }
}
