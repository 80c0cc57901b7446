package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import java.util.Iterator;
import java.util.Optional;

// The block ranges bookkeeping of the back-fill: which block bodies are stored and which are claimed for download, the
// back-fill moving towards lower block numbers.
@SuppressWarnings("UnstableApiUsage")
final class BlockRanges {

  private final RangeSet<Long> ranges = TreeRangeSet.create();

  // Inclusive block bounds.
  void add(final long from, final long to) {
    // Half-open so adjacent ranges merge: 1..5 and 6..9 become one range [1, 10).
    ranges.add(Range.closedOpen(from, to + 1));
  }

  void remove(final long from, final long to) {
    ranges.remove(Range.closedOpen(from, to + 1));
  }

  // Returns -1 when no range contains the block.
  long startOf(final long block) {
    final Range<Long> range = ranges.rangeContaining(block);
    return range == null ? -1 : range.lowerEndpoint();
  }

  // The inclusive end of the highest range part below the block, or -1 when there is none.
  long endBelow(final long block) {
    final Iterator<Range<Long>> below =
        ranges.subRangeSet(Range.lessThan(block)).asDescendingSetOfRanges().iterator();
    // The upper endpoint is exclusive, hence the -1; the subrange is cut below block, so the
    // result is below it.
    return below.hasNext() ? below.next().upperEndpoint() - 1 : -1;
  }

  boolean isEmpty() {
    return ranges.isEmpty();
  }

  /** The blocks to claim, both bounds inclusive. */
  record Gap(long from, long to) {}

  /**
   * The highest gap of at most limit blocks, between the lowest block and the highest one, that is within neither of the
   * two range sets.
   */
  static Optional<Gap> highestGap(
      final BlockRanges first,
      final BlockRanges second,
      final long lowest,
      final long highest,
      final int limit) {
    Preconditions.checkArgument(lowest >= 0, "lowest must not be negative");
    Preconditions.checkArgument(limit > 0, "limit must be positive");
    long top = highest;
    // startOf gives -1 when absent, so max picks the start of a set that covers the block.
    long start = startInEither(first, second, top);
    while (top >= lowest && start >= 0) {
      // Jumps below the covering range; the other set may still cover the new top, so the loop
      // checks again.
      top = start - 1;
      start = startInEither(first, second, top);
    }
    if (top < lowest) {
      return Optional.empty();
    }
    final long covered = Math.max(first.endBelow(top), second.endBelow(top));
    // E.g. lowest 0, highest 100, limit 20, first 90..100, second 40..50: top is 89, covered is
    // 50, and the gap is 70..89.
    final long bottom = Math.max(Math.max(lowest, covered + 1), top - limit + 1);
    return Optional.of(new Gap(bottom, top));
  }

  private static long startInEither(
      final BlockRanges first, final BlockRanges second, final long block) {
    return Math.max(first.startOf(block), second.startOf(block));
  }
}
