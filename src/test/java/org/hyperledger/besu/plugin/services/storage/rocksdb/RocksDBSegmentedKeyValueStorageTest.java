/*
 * Opens RocksDBSegmentedKeyValueStorage in a temporary directory with two segments, writes through
 * batch transactions, and reads ranges through streamFromKey as hex keys. The tests cover range
 * order and bounds, segment separation, commit and rollback of whole transactions, and clearing
 * one segment across a reopen.
 */
package org.hyperledger.besu.plugin.services.storage.rocksdb;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorageTransaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RocksDBSegmentedKeyValueStorageTest {

  /**
   * A segment is identified only by the name its lambda returns.
   */
  private static final SegmentIdentifier A = () -> "a";
  private static final SegmentIdentifier B = () -> "b";

  @TempDir Path dir;

  @Test
  void rangesAreAscendingWithInclusiveEnds() {
    try (final RocksDBSegmentedKeyValueStorage db = open()) {
      final SegmentedKeyValueStorageTransaction tx = db.startBatchTransaction();
      // Keys go in out of order, and the ranges must come back sorted as unsigned bytes, so 0x80
      // and 0xff follow 0x7f.
      for (final int key : new int[] {0xff, 0x01, 0x80, 0x7f, 0x02}) {
        tx.put(A, new byte[] {(byte) key}, new byte[] {1});
      }
      // The two-byte key 80 00 sorts after 80 and before ff.
      tx.put(A, new byte[] {(byte) 0x80, 0}, new byte[] {1});
      tx.put(B, new byte[] {0x10}, new byte[] {1});
      tx.commit();
      // The end key 80 is included, but 80 00 lies past it and is left out.
      assertThat(keys(db, A, 0x02, 0x80)).containsExactly("02", "7f", "80");
      assertThat(keys(db, A, 0x00, 0xff)).containsExactly("01", "02", "7f", "80", "8000", "ff");
      // B's key never shows up in ranges over A, and A's keys never show up in B.
      assertThat(keys(db, B, 0x00, 0xff)).containsExactly("10");
    }
  }

  @Test
  void transactionsCommitOrRollBackWhole() {
    try (final RocksDBSegmentedKeyValueStorage db = open()) {
      final SegmentedKeyValueStorageTransaction dropped = db.startBatchTransaction();
      dropped.put(A, new byte[] {1}, new byte[] {9});
      final SegmentedKeyValueStorageTransaction kept = db.startBatchTransaction();
      kept.put(A, new byte[] {2}, new byte[] {7});
      kept.put(B, new byte[] {3}, new byte[] {8});
      // Puts in an open transaction are not visible to reads until commit.
      assertThat(db.containsKey(A, new byte[] {2})).isFalse();
      kept.commit();
      // Rolling back one transaction after another has committed leaves the committed writes in
      // place.
      dropped.rollback();
      assertThat(db.get(A, new byte[] {2})).contains(new byte[] {7});
      assertThat(db.get(B, new byte[] {3})).contains(new byte[] {8});
      assertThat(db.containsKey(A, new byte[] {1})).isFalse();
    }
  }

  @Test
  void clearEmptiesOnlyItsSegmentAndSurvivesReopen() {
    try (final RocksDBSegmentedKeyValueStorage db = open()) {
      final SegmentedKeyValueStorageTransaction tx = db.startBatchTransaction();
      tx.put(A, new byte[] {1}, new byte[] {1});
      tx.put(A, new byte[] {5, 5}, new byte[] {1});
      tx.put(B, new byte[] {1}, new byte[] {2});
      tx.commit();
      // The clear happens before the try closes the storage, so the reopen below shows whether it
      // lasted.
      db.clear(A);
    }
    try (final RocksDBSegmentedKeyValueStorage db = open()) {
      // Both of A's keys are gone, the two-byte 05 05 included, since it falls within 00..ff.
      assertThat(keys(db, A, 0x00, 0xff)).isEmpty();
      assertThat(db.get(B, new byte[] {1})).contains(new byte[] {2});
    }
  }

  private RocksDBSegmentedKeyValueStorage open() {
    // Every open uses the same directory, so a second open sees what the first one wrote.
    return new RocksDBSegmentedKeyValueStorage(dir, List.of(A, B));
  }

  private static List<String> keys(
      final RocksDBSegmentedKeyValueStorage db,
      final SegmentIdentifier segment,
      final int from,
      final int to) {
    // The Stream is closed by try-with-resources once its keys are collected.
    try (final Stream<Pair<byte[], byte[]>> range =
        db.streamFromKey(segment, new byte[] {(byte) from}, new byte[] {(byte) to})) {
      return range.map(e -> HexFormat.of().formatHex(e.getKey())).toList();
    }
  }
}
