package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigInteger;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.trie.RangeManager;

/**
 * Acquired key-space coverage, kept as the fewest non-adjacent intervals: {@code from -> end}
 * inclusive.
 */
final class KeyRangeSet {

  /** Size of the 2^256 key space, for coverage fractions. */
  private static final double KEY_SPACE = Math.pow(2, 256);

  private final TreeMap<Bytes32, Bytes32> ranges = new TreeMap<>();

  /** The key after {@code key}, if there is one. */
  static Optional<Bytes32> next(final Bytes32 key) {
    // Big-endian increment with carry: ...00ff becomes ...0100; all-ff wraps to zero, so it has no
    // successor.
    final byte[] next = key.toArray();
    for (int i = next.length - 1; i >= 0; i--) {
      if (++next[i] != 0) {
        return Optional.of(Bytes32.wrap(next));
      }
    }
    return Optional.empty();
  }

  /** Share of the key space that {@code from}..{@code to} covers. */
  static double fraction(final Bytes32 from, final Bytes32 to) {
    if (from.compareTo(to) > 0) {
      throw new IllegalArgumentException("from after to");
    }
    // Inclusive, hence the +1: MIN..MAX gives 2^256, a fraction of 1.0.
    final BigInteger size =
        to.toUnsignedBigInteger().subtract(from.toUnsignedBigInteger()).add(BigInteger.ONE);
    return size.doubleValue() / KEY_SPACE;
  }

  public synchronized void add(final Bytes32 start, final Bytes32 end) {
    if (start.compareTo(end) > 0) {
      throw new IllegalArgumentException("start after end");
    }
    // Own copies, so stored keys cannot change with the caller's values.
    Bytes32 from = start.copy();
    Bytes32 to = end.copy();
    final Map.Entry<Bytes32, Bytes32> floor = ranges.floorEntry(start);
    // Adopt the start of a range that overlaps start or ends right before it.
    if (floor != null && touches(floor.getValue(), start)) {
      from = floor.getKey();
    }
    // Swallows every range starting in from..to+1, i.e. overlapping or adjacent on the right; at
    // MAX the bound stays MAX.
    final NavigableMap<Bytes32, Bytes32> merged = ranges.subMap(from, true, next(to).orElse(to), true);
    // Extend to the end of the last swallowed range if it reaches further.
    if (!merged.isEmpty() && merged.lastEntry().getValue().compareTo(to) > 0) {
      to = merged.lastEntry().getValue();
    }
    merged.clear();
    ranges.put(from, to);
  }

  public synchronized boolean contains(final Bytes32 key) {
    return encloses(key, key);
  }

  /** Whether {@code start}..{@code end} is fully covered. */
  public synchronized boolean encloses(final Bytes32 start, final Bytes32 end) {
    final Map.Entry<Bytes32, Bytes32> floor = ranges.floorEntry(start);
    // Ranges never overlap or touch, so a covered span must sit inside the one range at or before
    // start.
    return floor != null && floor.getValue().compareTo(end) >= 0;
  }

  public synchronized boolean isFull() {
    // add() merges all touching ranges, so full coverage always shows as the single range
    // MIN..MAX.
    return ranges.size() == 1
        && ranges.firstKey().equals(RangeManager.MIN_RANGE)
        && ranges.firstEntry().getValue().equals(RangeManager.MAX_RANGE);
  }

  /** Total covered share of the key space, 0..1. */
  public synchronized double coverage() {
    double total = 0;
    for (final Map.Entry<Bytes32, Bytes32> range : ranges.entrySet()) {
      total += fraction(range.getKey(), range.getValue());
    }
    // Clamped against rounding in the summed fractions.
    return Math.min(1.0, total);
  }

  /** Copy of the intervals, for tests. */
  @VisibleForTesting
  synchronized NavigableMap<Bytes32, Bytes32> snapshot() {
    return new TreeMap<>(ranges);
  }

  /** Whether an interval ending at {@code end} overlaps or runs into one starting at {@code start}. */
  private static boolean touches(final Bytes32 end, final Bytes32 start) {
    return end.compareTo(start) >= 0
        || next(end).map(start::equals).orElse(true);
  }
}
