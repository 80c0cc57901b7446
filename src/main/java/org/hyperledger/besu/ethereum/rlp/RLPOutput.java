package org.hyperledger.besu.ethereum.rlp;

import java.math.BigInteger;
import java.util.function.BiConsumer;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;

/** A writer of RLP items. Scalars are written as minimal big-endian strings, zero as 0x80. */
public interface RLPOutput {

  /** Opens a list; items written until the matching {@link #endList()} go into it. */
  void startList();

  /** Closes the innermost open list. */
  void endList();

  /**
   * Writes a byte string.
   *
   * @param value the bytes
   */
  void writeBytes(Bytes value);

  /**
   * Writes bytes that are already RLP-encoded, as they are.
   *
   * @param rlp one or more encoded items
   */
  void writeRaw(Bytes rlp);

  /**
   * Writes a non-negative long as a scalar.
   *
   * @param value the value
   */
  default void writeLongScalar(final long value) {
    if (value < 0) {
      throw new IllegalArgumentException("Negative scalar " + value);
    }
    writeBytes(Bytes.minimalBytes(value));
  }

  /**
   * Writes a non-negative int as a scalar.
   *
   * @param value the value
   */
  default void writeIntScalar(final int value) {
    writeLongScalar(value);
  }

  /**
   * Writes an unsigned 256-bit integer as a scalar.
   *
   * @param value the value
   */
  default void writeUInt256Scalar(final UInt256 value) {
    writeBytes(value.trimLeadingZeros());
  }

  /**
   * Writes a non-negative big integer as a scalar.
   *
   * @param value the value
   */
  default void writeBigIntegerScalar(final BigInteger value) {
    if (value.signum() < 0) {
      throw new IllegalArgumentException("Negative scalar " + value);
    }
    writeBytes(Bytes.wrap(value.toByteArray()).trimLeadingZeros());
  }

  /** Writes the empty string 0x80. */
  default void writeNull() {
    writeBytes(Bytes.EMPTY);
  }

  /** Writes the empty list 0xc0. */
  default void writeEmptyList() {
    startList();
    endList();
  }

  /**
   * Writes a list with one entry per element.
   *
   * @param values the elements
   * @param writer writes one element
   * @param <T> the element type
   */
  default <T> void writeList(final Iterable<T> values, final BiConsumer<T, RLPOutput> writer) {
    startList();
    for (final T value : values) {
      writer.accept(value, this);
    }
    endList();
  }
}
