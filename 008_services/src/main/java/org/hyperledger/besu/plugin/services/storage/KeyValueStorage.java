package org.hyperledger.besu.plugin.services.storage;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/** A key-value store with byte-array keys kept in ascending unsigned order. */
public interface KeyValueStorage extends AutoCloseable {

  Optional<byte[]> get(byte[] key);

  boolean containsKey(byte[] key);

  /**
   * The entries with keys from {@code from} to {@code to}, both inclusive, in ascending unsigned
   * key order. The stream holds a database iterator: close it.
   */
  Stream<Pair<byte[], byte[]>> streamFromKey(byte[] from, byte[] to);

  KeyValueStorageTransaction startTransaction();

  /** Removes every entry. */
  void clear();

  @Override
  void close();
}
