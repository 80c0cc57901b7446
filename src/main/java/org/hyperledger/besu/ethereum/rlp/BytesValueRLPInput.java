/*
 * Reads RLP from bytes in memory with a cursor and a stack of entered lists. Every read parses the
 * next item's header with itemAt, bounded by the end of the innermost entered list, rejects any
 * non-canonical form, and moves the cursor past the item. enterList pushes a list and leaveList
 * pops it only once every item has been read, so they must be called in matching pairs. readAsRlp
 * hands out a separate reader over one item's bytes.
 */
package org.hyperledger.besu.ethereum.rlp;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;

/** An {@link RLPInput} over bytes in memory, refusing any non-canonical encoding. */
final class BytesValueRLPInput implements RLPInput {

  /** Where one item sits: its start, its payload start and its end (exclusive). */
  private record Item(int start, int payloadStart, int end, boolean isList) {
    int payloadSize() {
      return end - payloadStart;
    }
  }

  private final Bytes data;
  /**
   * The top of the stack is the innermost entered list; its end bounds every read until leaveList
   * pops it.
   */
  private final Deque<Item> enteredLists = new ArrayDeque<>();
  /**
   * Offset in data of the next item to read.
   */
  private int position;

  BytesValueRLPInput(final Bytes data) {
    this.data = data;
  }

  private int limit() {
    final Item list = enteredLists.peek();
    return list == null ? data.size() : list.end();
  }

  /** Parses the header of the item at {@code start}, checking it lies before {@code limit}. */
  private Item itemAt(final int start, final int limit) {
    if (start >= limit) {
      throw new RLPException("No item left at offset " + start);
    }
    // A byte below 0x80 is a whole item on its own, with no header.
    final int prefix = data.get(start) & 0xff;
    if (prefix < 0x80) {
      return new Item(start, start, start + 1, false);
    }
    final boolean isList = prefix >= 0xc0;
    final int shortPrefix = prefix - (isList ? 0xc0 : 0x80);
    final int payloadStart;
    final long length;
    // Short form: for example, prefix 0x83 gives a 3-byte string whose payload starts right after
    // the prefix.
    if (shortPrefix <= 55) {
      payloadStart = start + 1;
      length = shortPrefix;
    } else {
      // Long form: for example, prefix 0xb9 gives shortPrefix 57, so 2 length bytes follow and the
      // payload starts at start + 3.
      final int lengthSize = shortPrefix - 55;
      payloadStart = start + 1 + lengthSize;
      if (payloadStart > limit) {
        throw new RLPException("Truncated length at offset " + start);
      }
      if (data.get(start + 1) == 0) {
        throw new RLPException("Length with leading zero at offset " + start);
      }
      // With at most 4 length bytes the length fits a long, and the truncation check below keeps
      // payloadStart + length within the int limit, so the cast cannot overflow.
      if (lengthSize > 4) {
        throw new RLPException("Length too large at offset " + start);
      }
      length = data.slice(start + 1, lengthSize).toLong();
      if (length <= 55) {
        throw new RLPException("Long form used for a short length at offset " + start);
      }
    }
    if (payloadStart + length > limit) {
      throw new RLPException("Truncated item at offset " + start);
    }
    final Item item = new Item(start, payloadStart, (int) (payloadStart + length), isList);
    // Such a byte must be written bare, so 0x81 0x05 is refused while 0x81 0x80 is accepted.
    if (!isList && length == 1 && (data.get(payloadStart) & 0xff) < 0x80) {
      throw new RLPException("Single byte below 0x80 with a header at offset " + start);
    }
    return item;
  }

  private Item next() {
    return itemAt(position, limit());
  }

  private Bytes readString() {
    final Item item = next();
    if (item.isList()) {
      throw new RLPException("Expected a string, found a list at offset " + position);
    }
    position = item.end();
    return data.slice(item.payloadStart(), item.payloadSize());
  }

  private Bytes readScalar(final int maxSize) {
    final Bytes value = readString();
    // The empty string is zero; a leading zero byte would make the encoding non-minimal.
    if (!value.isEmpty() && value.get(0) == 0) {
      throw new RLPException("Scalar with leading zero");
    }
    if (value.size() > maxSize) {
      throw new RLPException("Scalar of " + value.size() + " bytes exceeds " + maxSize);
    }
    return value;
  }

  @Override
  public int enterList() {
    final Item list = next();
    if (!list.isList()) {
      throw new RLPException("Expected a list, found a string at offset " + position);
    }
    int count = 0;
    // Counting walks every child header within the list, so a malformed child fails here, before
    // the list is pushed.
    for (int at = list.payloadStart(); at < list.end(); at = itemAt(at, list.end()).end()) {
      count++;
    }
    enteredLists.push(list);
    position = list.payloadStart();
    return count;
  }

  @Override
  public void leaveList() {
    final Item list = enteredLists.peek();
    if (list == null) {
      throw new RLPException("Not inside a list");
    }
    // The cursor must sit exactly at the list's end, so skipped or partly read items are refused.
    if (position != list.end()) {
      throw new RLPException("Unread items left in the list");
    }
    enteredLists.pop();
  }

  @Override
  public boolean isEndOfCurrentList() {
    return position >= limit();
  }

  @Override
  public boolean isDone() {
    return position >= data.size();
  }

  @Override
  public boolean nextIsList() {
    return next().isList();
  }

  @Override
  public boolean nextIsNull() {
    final Item item = next();
    return !item.isList() && item.payloadSize() == 0 && item.payloadStart() > item.start();
  }

  @Override
  public Bytes readBytes() {
    return readString();
  }

  @Override
  public Bytes32 readBytes32() {
    final Bytes value = readString();
    if (value.size() != Bytes32.SIZE) {
      throw new RLPException("Expected 32 bytes, found " + value.size());
    }
    return Bytes32.wrap(value);
  }

  @Override
  public long readLongScalar() {
    // Eight bytes with the top bit set come out negative from toLong, which is how values above
    // Long.MAX_VALUE are refused.
    final long value = readScalar(Long.BYTES).toLong();
    if (value < 0) {
      throw new RLPException("Scalar too large for a long");
    }
    return value;
  }

  @Override
  public int readIntScalar() {
    // Four bytes can reach 0xffffffff, which is above Integer.MAX_VALUE, so the value is
    // range-checked as a long before the cast.
    final long value = readScalar(Integer.BYTES).toLong();
    if (value > Integer.MAX_VALUE) {
      throw new RLPException("Scalar too large for an int");
    }
    return (int) value;
  }

  @Override
  public UInt256 readUInt256Scalar() {
    return UInt256.fromBytes(readScalar(UInt256.SIZE));
  }

  @Override
  public BigInteger readBigIntegerScalar() {
    return readScalar(Integer.MAX_VALUE).toUnsignedBigInteger();
  }

  @Override
  public RLPInput readAsRlp() {
    final Item item = next();
    position = item.end();
    // The new reader starts at offset 0 of a slice that includes the item's header; this reader's
    // cursor has already moved past the item.
    return new BytesValueRLPInput(data.slice(item.start(), item.end() - item.start()));
  }

  @Override
  public Bytes raw() {
    return data;
  }

  @Override
  public void skipNext() {
    // The header is still validated, so skipping a malformed item throws.
    position = next().end();
  }
}
