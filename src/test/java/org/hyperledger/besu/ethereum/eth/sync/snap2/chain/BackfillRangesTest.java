/*
 * Checks how BlockRanges finds the highest uncovered gap across two range sets, and how
 * BackfillRanges hands out, stores and releases gaps going downward.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class BackfillRangesTest {

  @Test
  void highestGapSkipsBothRangeSetsAndStopsAtTheCoveredRangeBelow() {
    // Over 0 to 100, first covers 90 to 100 and second covers 40 to 50. The highest free block is
    // 89, so a 20-block cap gives 70 to 89. A 100-block cap stops at 51, just above second. Once 0
    // to 89 is covered, no gap remains.
    final BlockRanges first = new BlockRanges();
    final BlockRanges second = new BlockRanges();
    first.add(90, 100);
    second.add(40, 50);
    assertThat(BlockRanges.highestGap(first, second, 0, 100, 20))
        .contains(new BlockRanges.Gap(70, 89));
    assertThat(BlockRanges.highestGap(first, second, 0, 100, 100))
        .contains(new BlockRanges.Gap(51, 89));
    second.add(0, 89);
    assertThat(BlockRanges.highestGap(first, second, 0, 100, 20)).isEmpty();
  }

  @Test
  void claimsWalkDownAndStoringJoinsTheRunBelowLowest() {
    // Claims walk down from 99 in 10-block gaps. Storing 80 to 89 leaves lowest at 100 because 90
    // to 99 is missing. Storing 90 to 99 then joins both runs, and lowest drops to 80.
    final BackfillRanges ranges = new BackfillRanges(100);
    final BlockRanges.Gap top = ranges.claim(0, 10).orElseThrow();
    final BlockRanges.Gap next = ranges.claim(0, 10).orElseThrow();
    assertThat(top).isEqualTo(new BlockRanges.Gap(90, 99));
    assertThat(next).isEqualTo(new BlockRanges.Gap(80, 89));

    ranges.store(80, 89);
    assertThat(ranges.lowest()).isEqualTo(100);
    ranges.store(90, 99);
    assertThat(ranges.lowest()).isEqualTo(80);

    // A released claim can be claimed again. With floor 75 only 75 to 79 remains, after which
    // nothing is left.
    ranges.release(ranges.claim(75, 10).orElseThrow());
    assertThat(ranges.claim(75, 10)).contains(new BlockRanges.Gap(75, 79));
    assertThat(ranges.claim(75, 10)).isEmpty();
  }
}
