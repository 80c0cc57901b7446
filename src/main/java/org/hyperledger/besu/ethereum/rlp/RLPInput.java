package org.hyperledger.besu.ethereum.rlp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;

/**
 * A strict reader of RLP items. Every read consumes the next item; malformed data and items of the
 * wrong kind raise {@link RLPException}.
 */
public interface RLPInput {

  /**
   * Enters the list at the cursor.
   *
   * @return the number of items in the list
   */
  int enterList();

  /** Leaves the innermost entered list; all its items must have been read. */
  void leaveList();

  /**
   * Tells whether the innermost entered list (or the whole input, outside any list) has no more
   * items.
   *
   * @return true at its end
   */
  boolean isEndOfCurrentList();

  /**
   * Tells whether the whole input has been read.
   *
   * @return true when nothing is left
   */
  boolean isDone();

  /**
   * Tells whether the next item is a list.
   *
   * @return true for a list
   */
  boolean nextIsList();

  /**
   * Tells whether the next item is the empty string 0x80.
   *
   * @return true for the empty string
   */
  boolean nextIsNull();

  /**
   * Reads a byte string.
   *
   * @return its payload
   */
  Bytes readBytes();

  /**
   * Reads a byte string that must be exactly 32 bytes.
   *
   * @return its payload
   */
  Bytes32 readBytes32();

  /**
   * Reads a scalar that must fit a non-negative long.
   *
   * @return the value
   */
  long readLongScalar();

  /**
   * Reads a scalar that must fit a non-negative int.
   *
   * @return the value
   */
  int readIntScalar();

  /**
   * Reads a scalar of at most 32 bytes.
   *
   * @return the value
   */
  UInt256 readUInt256Scalar();

  /**
   * Reads a scalar of any size.
   *
   * @return the non-negative value
   */
  BigInteger readBigIntegerScalar();

  /**
   * Consumes the next item (a string or a list) and returns a reader over its encoding.
   *
   * @return a reader whose {@link #raw()} is that item, header included
   */
  RLPInput readAsRlp();

  /**
   * Returns the whole encoding this reader reads; for a reader from {@link #readAsRlp()}, that one
   * item with its header.
   *
   * @return the encoding
   */
  Bytes raw();

  /** Consumes the next item without decoding it. */
  void skipNext();

  /**
   * Reads a list whose items are each read by the given function.
   *
   * @param reader reads one item
   * @param <T> the item type
   * @return the items
   */
  default <T> List<T> readList(final Function<RLPInput, T> reader) {
    enterList();
    final List<T> items = new ArrayList<>();
    while (!isEndOfCurrentList()) {
      items.add(reader.apply(this));
    }
    leaveList();
    return items;
  }
}
