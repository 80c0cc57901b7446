/*
 * Stores segmented key-value data in RocksDB, opening one column family per segment name plus the
 * default family and mapping each name to its native handle. Every read, range stream, clear and
 * transaction looks up that handle through handle(). Range streams wrap a native iterator and its
 * read options in RangeIterator, which stops after the inclusive end key and frees both when the
 * stream is closed. Transactions collect writes in a WriteBatch that commit applies in one write.
 * The options, handles and database are shared by all of these and released together by close().
 */
package org.hyperledger.besu.plugin.services.storage.rocksdb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.hyperledger.besu.plugin.services.exception.StorageException;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorageTransaction;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * A {@link SegmentedKeyValueStorage} on RocksDB: one column family per segment, keys in the
 * default bytewise (unsigned) order, transactions as atomic write batches. Database errors are
 * thrown as {@link StorageException}.
 */
public class RocksDBSegmentedKeyValueStorage implements SegmentedKeyValueStorage {

  static {
    // Loads the native library once, when the class is initialised, before any RocksDB object
    // below is created.
    RocksDB.loadLibrary();
  }

  /**
   * The option objects are native resources held for the store's lifetime so that close() can free
   * them.
   */
  private final DBOptions options;
  private final ColumnFamilyOptions columnOptions;
  private final WriteOptions writeOptions;
  /**
   * Filled by RocksDB.open in descriptor order, so index 0 is always the default family.
   */
  private final List<ColumnFamilyHandle> handles = new ArrayList<>();
  /**
   * Keyed by segment name, so two identifier objects with the same name share one column family.
   */
  private final Map<String, ColumnFamilyHandle> segments = new HashMap<>();
  private final RocksDB db;

  /** Opens, or creates, the database in the directory with the given segments. */
  public RocksDBSegmentedKeyValueStorage(
      final Path directory, final List<? extends SegmentIdentifier> segmentIds) {
    // Creating missing column families lets a segment that is new to an existing database be added
    // on open.
    options = new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true);
    columnOptions = new ColumnFamilyOptions();
    writeOptions = new WriteOptions();
    final List<ColumnFamilyDescriptor> descriptors = new ArrayList<>();
    // RocksDB requires the default family to be listed whenever column families are given to open.
    descriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY, columnOptions));
    for (final SegmentIdentifier segment : segmentIds) {
      descriptors.add(
          new ColumnFamilyDescriptor(
              segment.getName().getBytes(StandardCharsets.UTF_8), columnOptions));
    }
    try {
      // Creates the directory first, including any missing parents.
      Files.createDirectories(directory);
      db = RocksDB.open(options, directory.toString(), descriptors, handles);
    } catch (final RocksDBException | IOException e) {
      // On a failed open the native options are freed here, since no instance exists for close()
      // to be called on.
      writeOptions.close();
      columnOptions.close();
      options.close();
      throw new StorageException("cannot open the database in " + directory, e);
    }
    // handles come back in the order of the descriptors; the first is the default family
    for (int i = 0; i < segmentIds.size(); i++) {
      // With segments [A, B], handles are [default, A, B], so A gets handles[1] and B gets
      // handles[2].
      segments.put(segmentIds.get(i).getName(), handles.get(i + 1));
    }
  }

  @Override
  public Optional<byte[]> get(final SegmentIdentifier segment, final byte[] key) {
    try {
      // RocksDB returns null for a missing key, which becomes an empty Optional.
      return Optional.ofNullable(db.get(handle(segment), key));
    } catch (final RocksDBException e) {
      throw new StorageException("read failed in " + segment.getName(), e);
    }
  }

  @Override
  public boolean containsKey(final SegmentIdentifier segment, final byte[] key) {
    // Reads the whole value just to test for its presence.
    return get(segment, key).isPresent();
  }

  @Override
  public Stream<Pair<byte[], byte[]>> streamFromKey(
      final SegmentIdentifier segment, final byte[] from, final byte[] to) {
    // the iterator's implicit snapshot keeps it stable while other writes commit
    final ReadOptions readOptions = new ReadOptions();
    final RocksIterator rocksIterator = db.newIterator(handle(segment), readOptions);
    // Positions at the first key greater than or equal to from; if from is above to, the stream is
    // empty.
    rocksIterator.seek(from);
    // The range iterator takes ownership of readOptions and frees it with the native iterator when
    // the stream closes.
    final RangeIterator range = new RangeIterator(rocksIterator, readOptions, to);
    return StreamSupport.stream(
            Spliterators.spliteratorUnknownSize(range, Spliterator.ORDERED | Spliterator.NONNULL),
            false)
        .onClose(range::close);
  }

  @Override
  public SegmentedKeyValueStorageTransaction startBatchTransaction() {
    return new BatchTransaction();
  }

  /**
   * Deletes from the first key to the last with one range tombstone, plus the last key itself, in
   * a single batch.
   */
  @Override
  public void clear(final SegmentIdentifier segment) {
    final ColumnFamilyHandle handle = handle(segment);
    final byte[] first;
    final byte[] last;
    try (final RocksIterator iterator = db.newIterator(handle)) {
      iterator.seekToFirst();
      // An empty segment needs no write; status() still surfaces a read error as RocksDBException
      // instead of treating it as empty.
      if (!iterator.isValid()) {
        iterator.status();
        return;
      }
      first = iterator.key();
      iterator.seekToLast();
      last = iterator.key();
    } catch (final RocksDBException e) {
      throw new StorageException("clear failed in " + segment.getName(), e);
    }
    try (final WriteBatch batch = new WriteBatch()) {
      // RocksDB's deleteRange excludes its end key, which is why the last key also gets a plain
      // delete.
      batch.deleteRange(handle, first, last);
      batch.delete(handle, last);
      db.write(writeOptions, batch);
    } catch (final RocksDBException e) {
      throw new StorageException("clear failed in " + segment.getName(), e);
    }
  }

  @Override
  public void close() {
    // Column family handles are closed before the database that owns them, then the options it was
    // opened with.
    handles.forEach(ColumnFamilyHandle::close);
    db.close();
    writeOptions.close();
    columnOptions.close();
    options.close();
  }

  private ColumnFamilyHandle handle(final SegmentIdentifier segment) {
    final ColumnFamilyHandle handle = segments.get(segment.getName());
    if (handle == null) {
      // An unregistered segment is a caller error, so it is thrown as IllegalArgumentException
      // rather than StorageException.
      throw new IllegalArgumentException("unknown segment " + segment.getName());
    }
    return handle;
  }

  /** Walks a RocksDB iterator up to an inclusive end key; closing frees the native iterator. */
  private static final class RangeIterator implements Iterator<Pair<byte[], byte[]>> {
    private final RocksIterator iterator;
    private final ReadOptions readOptions;
    private final byte[] to;
    /**
     * Makes close idempotent and makes hasNext report false once the native iterator has been
     * freed.
     */
    private boolean closed;

    private RangeIterator(
        final RocksIterator iterator, final ReadOptions readOptions, final byte[] to) {
      this.iterator = iterator;
      this.readOptions = readOptions;
      this.to = to;
    }

    @Override
    public boolean hasNext() {
      if (closed) {
        return false;
      }
      if (!iterator.isValid()) {
        try {
          // an invalid iterator is either at the end or failed
          iterator.status();
        } catch (final RocksDBException e) {
          throw new StorageException("iteration failed", e);
        }
        return false;
      }
      // Unsigned comparison matches RocksDB's bytewise order: key 0x80 is above an end key of 0x7F
      // (128 > 127), whereas a signed comparison would read it as -128 and keep going.
      return Arrays.compareUnsigned(iterator.key(), to) <= 0;
    }

    @Override
    public Pair<byte[], byte[]> next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // Key and value are read before advancing, since the iterator afterwards points at the next
      // entry.
      final Pair<byte[], byte[]> entry = Pair.of(iterator.key(), iterator.value());
      iterator.next();
      return entry;
    }

    private synchronized void close() {
      if (!closed) {
        closed = true;
        iterator.close();
        readOptions.close();
      }
    }
  }

  /** Collects writes in a batch that the database applies atomically on commit. */
  private final class BatchTransaction implements SegmentedKeyValueStorageTransaction {
    private final WriteBatch batch = new WriteBatch();
    private boolean finished;

    @Override
    public void put(final SegmentIdentifier segment, final byte[] key, final byte[] value) {
      try {
        // open() runs first, so writing to a finished transaction throws IllegalStateException
        // even for an unknown segment.
        open().put(handle(segment), key, value);
      } catch (final RocksDBException e) {
        throw new StorageException("put failed in " + segment.getName(), e);
      }
    }

    @Override
    public void remove(final SegmentIdentifier segment, final byte[] key) {
      try {
        open().delete(handle(segment), key);
      } catch (final RocksDBException e) {
        throw new StorageException("remove failed in " + segment.getName(), e);
      }
    }

    @Override
    public void commit() {
      // Makes a second commit, or a commit after rollback, throw instead of writing a closed
      // batch.
      open();
      try {
        db.write(writeOptions, batch);
      } catch (final RocksDBException e) {
        throw new StorageException("commit failed", e);
      } finally {
        // The batch is released whether or not the write succeeded.
        finish();
      }
    }

    /** Drops the writes; does nothing once the transaction is finished, even by a failed commit. */
    @Override
    public void rollback() {
      if (!finished) {
        finish();
      }
    }

    private WriteBatch open() {
      if (finished) {
        throw new IllegalStateException("the transaction is already committed or rolled back");
      }
      return batch;
    }

    private void finish() {
      finished = true;
      batch.close();
    }
  }
}
