/*
 * Checks StateCoverage's per-account storage-task bookkeeping, its account key-space coverage, and
 * StorageTask's slot counting over key ranges.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.junit.jupiter.api.Test;

class StateCoverageTest {

  private static final Bytes32 ACCOUNT = Bytes32.fromHexString("0x01");

  @Test
  void aReplacedStorageTaskIsNoLongerPendingAndCannotRemoveItsSuccessor() {
    // A second task for the same account replaces the first, so the old one is no longer pending.
    // Removing the old task must leave the replacement in place. Only removing the current task
    // brings the pending count to zero.
    final StateCoverage coverage = new StateCoverage();
    final StorageTask old = new StorageTask(ACCOUNT, Bytes32.ZERO);
    final StorageTask replacement = new StorageTask(ACCOUNT, Bytes32.ZERO);
    coverage.addStorageTask(old);
    coverage.addStorageTask(replacement);

    assertThat(coverage.isPending(old)).isFalse();
    coverage.removeStorageTask(old);
    assertThat(coverage.storageTask(ACCOUNT)).isSameAs(replacement);
    coverage.removeStorageTask(replacement);
    assertThat(coverage.pendingStorageCount()).isZero();
  }

  @Test
  void generatedRangesCoverTheWholeKeySpaceOnlyWhenAllAreAdded() {
    final StateCoverage coverage = new StateCoverage();
    // generateAllRanges(7) yields seven ranges. Coverage reports full only after the last of them
    // is added, and then reports exactly 1.0.
    final var ranges = RangeManager.generateAllRanges(7);
    assertThat(ranges).hasSize(7);
    ranges.forEach(
        (from, to) -> {
          assertThat(coverage.accounts().isFull()).isFalse();
          coverage.accounts().add(from, to);
        });
    assertThat(coverage.accounts().isFull()).isTrue();
    assertThat(coverage.accounts().coverage()).isEqualTo(1.0);
  }

  @Test
  void storageTaskCountsSlotsOnceAndCompletesOnFullCoverage() {
    final StorageTask task = new StorageTask(ACCOUNT, Bytes32.ZERO);
    // middle is the first key of the upper half of the key space, and belowMiddle is the last key
    // of the lower half. generateAllRanges(2) confirms the upper range runs from middle to
    // MAX_RANGE.
    final Bytes32 middle = Bytes32.fromHexString("0x80" + "00".repeat(31));
    final Bytes32 belowMiddle = Bytes32.fromHexString("0x7f" + "ff".repeat(31));
    assertThat(RangeManager.generateAllRanges(2)).containsEntry(middle, RangeManager.MAX_RANGE);
    // Covering the upper half with 3 slots is ADDED. Repeating it is ALREADY_COVERED and adds no
    // slots. Covering the lower half with 2 slots fills the space and is COMPLETED, for 3 plus 2 =
    // 5 slots in total.
    assertThat(task.cover(middle, RangeManager.MAX_RANGE, 3))
        .isEqualTo(StorageTask.CoverResult.ADDED);
    assertThat(task.cover(middle, RangeManager.MAX_RANGE, 3))
        .isEqualTo(StorageTask.CoverResult.ALREADY_COVERED);
    assertThat(task.cover(RangeManager.MIN_RANGE, belowMiddle, 2))
        .isEqualTo(StorageTask.CoverResult.COMPLETED);
    assertThat(task.slots()).isEqualTo(5);
  }
}
