package org.hyperledger.besu.ethereum.trie;

import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.tuweni.bytes.Bytes32;

/** Splits the 256-bit key space into contiguous ranges, both ends inclusive. */
public final class RangeManager {

  /** The lowest key. */
  public static final Bytes32 MIN_RANGE = Bytes32.ZERO;

  /** The highest key. */
  public static final Bytes32 MAX_RANGE =
      Bytes32.fromHexString("0xffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff");

  private RangeManager() {}

  /** Splits the whole key space into {@code count} ranges, ascending by start. */
  public static Map<Bytes32, Bytes32> generateAllRanges(final int count) {
    return generateRanges(MIN_RANGE, MAX_RANGE, count);
  }

  /**
   * Splits {@code start..end} into at most {@code count} contiguous ranges, ascending by start:
   * each range starts right after the previous one ends, and the last one ends at {@code end}.
   */
  public static Map<Bytes32, Bytes32> generateRanges(
      final Bytes32 start, final Bytes32 end, final int count) {
    final BigInteger from = start.toUnsignedBigInteger();
    final BigInteger size = end.toUnsignedBigInteger().subtract(from).add(BigInteger.ONE);
    final BigInteger parts = BigInteger.valueOf(count).min(size);
    final Map<Bytes32, Bytes32> ranges = new TreeMap<>();
    BigInteger rangeStart = from;
    for (BigInteger i = BigInteger.ONE; i.compareTo(parts) <= 0; i = i.add(BigInteger.ONE)) {
      final BigInteger rangeEnd = from.add(size.multiply(i).divide(parts)).subtract(BigInteger.ONE);
      ranges.put(toBytes32(rangeStart), toBytes32(rangeEnd));
      rangeStart = rangeEnd.add(BigInteger.ONE);
    }
    return ranges;
  }

  /** The key after {@code value}, or empty at the highest key. */
  public static Optional<Bytes32> incrementBytes32(final Bytes32 value) {
    final BigInteger next = value.toUnsignedBigInteger().add(BigInteger.ONE);
    return next.bitLength() > 256 ? Optional.empty() : Optional.of(toBytes32(next));
  }

  private static Bytes32 toBytes32(final BigInteger value) {
    final byte[] bytes = value.toByteArray();
    final byte[] out = new byte[Bytes32.SIZE];
    final int length = Math.min(bytes.length, Bytes32.SIZE);
    System.arraycopy(bytes, bytes.length - length, out, Bytes32.SIZE - length, length);
    return Bytes32.wrap(out);
  }
}
