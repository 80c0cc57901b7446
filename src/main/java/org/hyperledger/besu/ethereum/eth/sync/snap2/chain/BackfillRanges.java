package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import java.util.Optional;

// The back-fill's bookkeeping: which block ranges are claimed for download and which are stored. Both grow towards
// lower block numbers from the lowest block number stored on the chain.
final class BackfillRanges {

  private final BlockRanges claimed = new BlockRanges();
  private final BlockRanges stored = new BlockRanges();

  private long lowest;

  BackfillRanges(final long lowest) {
    this.lowest = lowest;
  }

  long lowest() {
    return lowest;
  }

  /**
   * Claims the highest blocks at or above floor and below lowest that are neither stored nor
   * claimed, at most limit of them; empty when none is left.
   */
  Optional<BlockRanges.Gap> claim(final long floor, final int limit) {
    final Optional<BlockRanges.Gap> range =
        BlockRanges.highestGap(stored, claimed, floor, lowest - 1, limit);
    range.ifPresent(gap -> claimed.add(gap.from(), gap.to()));
    return range;
  }

  /**
   * Only drops the claim, so the blocks can be claimed again.
   */
  void release(final BlockRanges.Gap range) {
    claimed.remove(range.from(), range.to());
  }

  /**
   * E.g. lowest 100: storing 80..89 leaves lowest at 100; storing 90..99 then joins a run 80..99,
   * and lowest becomes 80.
   */
  void store(final long from, final long to) {
    stored.add(from, to);
    final long below = lowest - 1;
    final long runStart = stored.startOf(below);
    if (runStart < 0) {
      return;
    }
    // The stored run reaches down from just below lowest: lowest moves to its start and the run leaves the
    // bookkeeping.
    stored.remove(runStart, below);
    lowest = runStart;
  }
}
