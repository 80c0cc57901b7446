package org.hyperledger.besu.plugin.services.storage;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A key-value store split into segments; each segment keeps its keys in ascending unsigned order,
 * and one transaction may write to several segments at once.
 */
public interface SegmentedKeyValueStorage extends AutoCloseable {

  Optional<byte[]> get(SegmentIdentifier segment, byte[] key);

  boolean containsKey(SegmentIdentifier segment, byte[] key);

  /**
   * The entries of the segment with keys from {@code from} to {@code to}, both inclusive, in
   * ascending unsigned key order. The stream holds a database iterator: close it. It reads the
   * store as it was when opened, so writes committed meanwhile do not disturb it.
   */
  Stream<Pair<byte[], byte[]>> streamFromKey(SegmentIdentifier segment, byte[] from, byte[] to);

  SegmentedKeyValueStorageTransaction startBatchTransaction();

  /** Removes every entry of the segment. */
  void clear(SegmentIdentifier segment);

  @Override
  void close();
}
