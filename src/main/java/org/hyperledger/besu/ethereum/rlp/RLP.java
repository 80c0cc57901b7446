package org.hyperledger.besu.ethereum.rlp;

import java.util.function.Consumer;

import org.apache.tuweni.bytes.Bytes;

/** Static helpers for Recursive Length Prefix encoding. */
public final class RLP {

  /** The encoding of an empty list. */
  public static final Bytes EMPTY_LIST = Bytes.of(0xc0);

  /** The encoding of an empty string, used for absent values and zero scalars. */
  public static final Bytes NULL = Bytes.of(0x80);

  private RLP() {}

  /**
   * Encodes one byte string.
   *
   * @param value the bytes
   * @return the encoding
   */
  public static Bytes encodeOne(final Bytes value) {
    if (value.size() == 1 && (value.get(0) & 0xff) < 0x80) {
      return value;
    }
    return Bytes.concatenate(header(0x80, value.size()), value);
  }

  /**
   * Decodes an input that must be exactly one byte-string item.
   *
   * @param encoded the encoding
   * @return the string's payload
   * @throws RLPException if the input is malformed, a list, or has trailing data
   */
  public static Bytes decodeOne(final Bytes encoded) {
    final RLPInput in = input(encoded);
    final Bytes value = in.readBytes();
    if (!in.isDone()) {
      throw new RLPException("Trailing data after the item");
    }
    return value;
  }

  /**
   * Runs a writer on a fresh output and returns what it wrote.
   *
   * @param writer the writer
   * @return the encoding
   */
  public static Bytes encode(final Consumer<RLPOutput> writer) {
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    writer.accept(out);
    return out.encoded();
  }

  /**
   * Returns a reader positioned before the first item of the encoding.
   *
   * @param encoded the encoding
   * @return the reader
   */
  public static RLPInput input(final Bytes encoded) {
    return new BytesValueRLPInput(encoded);
  }

  /** The header of a string (base 0x80) or list (base 0xc0) with the given payload length. */
  static Bytes header(final int base, final int length) {
    if (length <= 55) {
      return Bytes.of(base + length);
    }
    final Bytes len = Bytes.minimalBytes(length);
    return Bytes.concatenate(Bytes.of(base + 55 + len.size()), len);
  }
}
