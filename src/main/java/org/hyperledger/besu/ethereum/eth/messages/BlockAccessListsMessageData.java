package org.hyperledger.besu.ethereum.eth.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/**
 * The payloads of the block access lists answers. An entry is a list's RLP, or the empty string
 * ({@link RLP#NULL}) when the list is not held. The eth/71 answer is {@code [entry, ...]}; the
 * snap/2 answer is {@code [requestId, [entry, ...]]}, built here without the id.
 */
public final class BlockAccessListsMessageData {

  private BlockAccessListsMessageData() {}

  /**
   * The snap/2 answer without its request id.
   *
   * @param blockAccessLists the lists, empty when not held, in the order asked
   * @return the payload {@code [[entry, ...]]}
   */
  public static Bytes encodeSnapResponse(
      final Iterable<Optional<BlockAccessList>> blockAccessLists) {
    final List<Optional<Bytes>> entries = new ArrayList<>();
    blockAccessLists.forEach(list -> entries.add(list.map(bal -> RLP.encode(bal::writeTo))));
    return encodeSnapResponseFromRlp(entries);
  }

  /**
   * The snap/2 answer without its request id, from the lists' RLP.
   *
   * @param blockAccessLists each list's RLP, empty when not held, in the order asked
   * @return the payload {@code [[entry, ...]]}
   */
  public static Bytes encodeSnapResponseFromRlp(final Iterable<Optional<Bytes>> blockAccessLists) {
    return RLP.encode(
        out -> {
          out.startList();
          writeEntries(out, blockAccessLists);
          out.endList();
        });
  }

  /** The eth/71 answer {@code [entry, ...]}. */
  static Bytes encodeEthResponseFromRlp(final Iterable<Optional<Bytes>> blockAccessLists) {
    return RLP.encode(out -> writeEntries(out, blockAccessLists));
  }

  private static void writeEntries(
      final RLPOutput out, final Iterable<Optional<Bytes>> blockAccessLists) {
    out.writeList(
        blockAccessLists, (entry, item) -> item.writeRaw(entry.orElse(RLP.NULL)));
  }

  /**
   * Decodes a snap/2 answer.
   *
   * @param data the payload
   * @param withRequestId whether the payload starts with the request id
   * @return the lists, empty where not held, in the order sent
   * @throws RLPException if the payload is malformed
   */
  public static List<Optional<BlockAccessList>> decodeSnapResponse(
      final Bytes data, final boolean withRequestId) {
    return decodeSnapResponseRaw(data, withRequestId).stream()
        .map(
            entry ->
                entry.equals(RLP.NULL)
                    ? Optional.<BlockAccessList>empty()
                    : Optional.of(BlockAccessList.fromBytes(entry)))
        .toList();
  }

  /**
   * Decodes a snap/2 answer into its entries.
   *
   * @param data the payload
   * @param withRequestId whether the payload starts with the request id
   * @return each entry's RLP, {@link RLP#NULL} where not held
   * @throws RLPException if the payload is malformed
   */
  public static List<Bytes> decodeSnapResponseRaw(final Bytes data, final boolean withRequestId) {
    final RLPInput in = RLP.input(data);
    in.enterList();
    if (withRequestId) {
      in.readLongScalar();
    }
    final List<Bytes> entries = readEntries(in);
    in.leaveList();
    return entries;
  }

  /**
   * Decodes an eth/71 answer, its request id already removed, into its entries.
   *
   * @param data the payload
   * @return each entry's RLP, {@link RLP#NULL} where not held
   * @throws RLPException if the payload is malformed
   */
  public static List<Bytes> decodeEthResponseRaw(final Bytes data) {
    return readEntries(RLP.input(data));
  }

  private static List<Bytes> readEntries(final RLPInput in) {
    return in.readList(
        item -> {
          if (!item.nextIsList() && !item.nextIsNull()) {
            throw new RLPException("A block access list entry is neither a list nor empty");
          }
          return item.readAsRlp().raw();
        });
  }
}
