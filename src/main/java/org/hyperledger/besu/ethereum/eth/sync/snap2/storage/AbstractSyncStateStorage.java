/*
 * Provides the shared storage logic for syncing over a segmented key-value store. Accounts sit in
 * one segment keyed by their 32-byte hash. Slots sit in another segment keyed by account hash then
 * slot hash, so each account's slots are contiguous and in key order. scan walks both segments in
 * a single ordered pass and uses a SlotCursor that can reopen the slot stream to jump past an
 * account the visitor declines. deleteStorage streams an account's slots and removes them through
 * write() in bounded batches. The trie writer opens a subclass NodeBatch on demand, commits it
 * once pending bytes reach BYTES_PER_COMMIT, and opens a fresh one for the next node.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.ethereum.trie.TrieBytes;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;

abstract class AbstractSyncStateStorage implements SyncStateStorage {

  // pending trie node bytes at which the trie writer commits its batch
  static final int BYTES_PER_COMMIT = 8_388_608;

  // slots removed per batch when deleting the storage of an account
  private static final int DELETES_PER_COMMIT = 10_000;
  /**
   * The lowest slot suffix: appended to an account key, it gives the first possible slot key of
   * that account.
   */
  private static final byte[] ZEROS = new byte[Bytes32.SIZE];
  /**
   * The upper slot suffix, taken from RangeManager.MAX_RANGE. Appended to an account key, it
   * bounds that account's slot keys from above; on its own, scan uses it as the account key past
   * every account.
   */
  private static final byte[] ONES = RangeManager.MAX_RANGE.toArray();

  protected final SegmentedKeyValueStorage flat;
  protected final SegmentIdentifier accountSegment;

  protected final SegmentIdentifier storageSegment;

  protected AbstractSyncStateStorage(
      final SegmentedKeyValueStorage flat,
      final SegmentIdentifier accountSegment,
      final SegmentIdentifier storageSegment) {
    this.flat = flat;
    this.accountSegment = accountSegment;
    this.storageSegment = storageSegment;
  }

  @Override
  public Optional<Bytes> getAccount(final Bytes32 accountHash) {
    return flat.get(accountSegment, accountHash.toArrayUnsafe()).map(Bytes::wrap);
  }

  @Override
  public void scan(final Bytes32 from, final Bytes32 to, final ScanVisitor visitor) {
    // The slot stream is bounded by from followed by ZEROS and by to followed by ONES, so it spans
    // the slot keys of the accounts from through to.
    try (final Stream<Pair<byte[], byte[]>> accounts =
            flat.streamFromKey(accountSegment, from.toArrayUnsafe(), to.toArrayUnsafe());
        final SlotCursor slots =
            new SlotCursor(concat(from.toArrayUnsafe(), ZEROS), concat(to.toArrayUnsafe(), ONES))) {
      // both segments are sorted by key, so the slots are walked once alongside the accounts
      final Iterator<Pair<byte[], byte[]>> accountIterator = accounts.iterator();
      while (accountIterator.hasNext()) {
        final Pair<byte[], byte[]> account = accountIterator.next();
        final byte[] accountKey = account.getKey();
        // Slots whose account prefix sorts before this account are reported to onSlot before the
        // account itself, even though no account in the stream owns them.
        visitSlotsBefore(slots.iterator, accountKey, visitor);
        if (visitor.onAccount(Bytes32.wrap(accountKey), Bytes.wrap(account.getValue()))) {
          // Slots of earlier accounts were already consumed, so the <= test only reaches slots
          // with exactly this account's prefix.
          visitSlotsUpTo(slots.iterator, accountKey, visitor);
        } else {
          // the slots of an account the visitor declined are passed over unvisited
          slots.skip(accountKey);
        }
      }
      // slots left after the last account
      visitSlotsUpTo(slots.iterator, ONES, visitor);
    }
  }

  // Iterates the storage segment alongside the accounts, reopening the stream past the slots of
  // a skipped account.
  private final class SlotCursor implements AutoCloseable {
    private final byte[] end;
    /**
     * skip replaces this stream, so close() always closes whichever stream is current.
     */
    private Stream<Pair<byte[], byte[]>> stream;
    private PeekingIterator<Pair<byte[], byte[]>> iterator;

    private SlotCursor(final byte[] start, final byte[] end) {
      this.end = end;
      open(start);
    }

    private void open(final byte[] start) {
      // nothing to stream when the start lies past the end
      stream =
          Arrays.compareUnsigned(start, end) > 0
              ? Stream.empty()
              : flat.streamFromKey(storageSegment, start, end);
      iterator = Iterators.peekingIterator(stream.iterator());
    }

    /**
     * For example, if account 0x..05 is declined and its slots come next, the stream is closed and
     * reopened at (0x..05 + 1) followed by ZEROS, so those slots are never read.
     */
    private void skip(final byte[] accountKey) {
      if (!iterator.hasNext() || compareAccount(iterator.peek().getKey(), accountKey) != 0) {
        // the next slot, if any, belongs to another account: nothing to skip
        return;
      }
      // The old stream is closed before a new one is opened, so at most one slot stream is open at
      // a time.
      stream.close();
      final Optional<Bytes32> next = RangeManager.incrementBytes32(Bytes32.wrap(accountKey));
      // There is no successor when the account key is the largest possible, so no slots can follow
      // it.
      if (next.isEmpty()) {
        stream = Stream.empty();
        iterator = Iterators.peekingIterator(Collections.emptyIterator());
      } else {
        open(concat(next.get().toArrayUnsafe(), ZEROS));
      }
    }

    @Override
    public void close() {
      stream.close();
    }
  }

  /**
   * The stream stays open across batches. Each write() call takes up to DELETES_PER_COMMIT slots
   * from the shared iterator and commits them, so a failure aborts only the current batch and
   * earlier batches stay deleted.
   */
  @Override
  public void deleteStorage(final Bytes32 accountHash) {
    final byte[] prefix = accountHash.toArrayUnsafe();
    // deletes in several batches of at most DELETES_PER_COMMIT slots
    try (final Stream<Pair<byte[], byte[]>> slots =
        flat.streamFromKey(storageSegment, concat(prefix, ZEROS), concat(prefix, ONES))) {
      final Iterator<Pair<byte[], byte[]>> it = slots.iterator();
      while (it.hasNext()) {
        write(
            batch -> {
              for (int deletes = 0; deletes < DELETES_PER_COMMIT && it.hasNext(); deletes++) {
                final Pair<byte[], byte[]> slot = it.next();
                // This wraps the 32 bytes at offset 32 of the key, which is the slot hash.
                batch.removeStorage(accountHash, Bytes32.wrap(slot.getKey(), Bytes32.SIZE));
              }
            });
      }
    }
  }

  @Override
  public boolean hasStorageTrie(final Bytes32 accountHash, final Bytes32 storageRoot) {
    // the root node sits at the empty location
    return storageTrieNode(accountHash, Bytes.EMPTY, storageRoot).isPresent();
  }

  /** Writes of the trie nodes of a world state. */
  protected interface NodeBatch {

    void putAccountNode(Bytes location, Bytes32 hash, Bytes rlp);

    void putStorageNode(Bytes32 accountHash, Bytes location, Bytes32 hash, Bytes rlp);

    void commit();

    void abort();
  }

  /** A {@link Batch} that drops its writes on abort, unless it was already completed. */
  protected abstract static class FlatBatch implements Batch {
    /**
     * Set by commit or by abort; once it is set, abort does nothing.
     */
    private boolean completed;

    @Override
    public final void commit() {
      // This is marked before committing so that if commitWrites throws and write() then calls
      // abort, dropWrites is skipped.
      completed = true;
      commitWrites();
    }

    @Override
    public final void abort() {
      if (!completed) {
        completed = true;
        dropWrites();
      }
    }

    protected abstract void commitWrites();

    protected abstract void dropWrites();
  }

  /**
   * Each call returns a new batch; the trie writer takes one per commit cycle.
   */
  protected abstract NodeBatch nodeBatch();

  @Override
  public TrieWriter trieWriter() {
    return new TrieWriter() {
      // Null until the first node after a commit or abort.
      private NodeBatch nodes;
      // The sum of 32 plus the rlp size of every node put since the batch was opened.
      private long pendingBytes;

      @Override
      public void accountNode(final Bytes location, final Bytes32 hash, final Bytes rlp) {
        nodes().putAccountNode(location, hash, rlp);
        commitWhenFull(rlp);
      }

      @Override
      public void storageNode(
          final Bytes32 accountHash, final Bytes location, final Bytes32 hash, final Bytes rlp) {
        nodes().putStorageNode(accountHash, location, hash, rlp);
        commitWhenFull(rlp);
      }

      @Override
      public void commit() {
        end(NodeBatch::commit);
      }

      @Override
      public void abort() {
        end(NodeBatch::abort);
      }

      private NodeBatch nodes() {
        if (nodes == null) {
          nodes = nodeBatch();
        }
        return nodes;
      }

      private void commitWhenFull(final Bytes rlp) {
        // With 500-byte nodes each adding 532, 15768 nodes total 8,388,576, still below the limit;
        // the 15769th reaches 8,389,108 and triggers a commit.
        pendingBytes += Bytes32.SIZE + rlp.size();
        if (pendingBytes >= BYTES_PER_COMMIT) {
          // Committing resets nodes and pendingBytes, so the next node opens a new batch.
          commit();
        }
      }

      // The reset sits in finally, so a commit or abort that throws still leaves the writer ready
      // to open a fresh batch. With no batch open, commit and abort do nothing.
      private void end(final Consumer<NodeBatch> ending) {
        if (nodes != null) {
          try {
            ending.accept(nodes);
          } finally {
            nodes = null;
            pendingBytes = 0;
          }
        }
      }
    };
  }

  /**
   * Builds the 64-byte key, account hash then slot hash, in the order that scan and deleteStorage
   * rely on.
   */
  protected static byte[] slotKey(final Bytes32 accountHash, final Bytes32 slotHash) {
    return TrieBytes.concat(accountHash, slotHash).toArrayUnsafe();
  }

  private static void visitSlotsBefore(
      final PeekingIterator<Pair<byte[], byte[]>> slots,
      final byte[] accountKey,
      final ScanVisitor visitor) {
    // The strict < leaves the current account's slots for visitSlotsUpTo or for skip.
    while (slots.hasNext() && compareAccount(slots.peek().getKey(), accountKey) < 0) {
      visitSlot(slots.next(), visitor);
    }
  }

  private static void visitSlotsUpTo(
      final PeekingIterator<Pair<byte[], byte[]>> slots,
      final byte[] accountKey,
      final ScanVisitor visitor) {
    while (slots.hasNext() && compareAccount(slots.peek().getKey(), accountKey) <= 0) {
      visitSlot(slots.next(), visitor);
    }
  }

  private static void visitSlot(final Pair<byte[], byte[]> slot, final ScanVisitor visitor) {
    final byte[] key = slot.getKey();
    // Offset 0 gives the account hash and offset 32 gives the slot hash.
    visitor.onSlot(Bytes32.wrap(key, 0), Bytes32.wrap(key, Bytes32.SIZE), Bytes.wrap(slot.getValue()));
  }

  private static int compareAccount(final byte[] slotKey, final byte[] accountKey) {
    // Only the first 32 bytes are compared, unsigned as in key order, so a 64-byte slot key is
    // matched to an account by its prefix.
    return Arrays.compareUnsigned(slotKey, 0, Bytes32.SIZE, accountKey, 0, Bytes32.SIZE);
  }

  private static byte[] concat(final byte[] first, final byte[] second) {
    return com.google.common.primitives.Bytes.concat(first, second);
  }
}
