package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;

abstract class AbstractSyncStateStorage implements SyncStateStorage {

  // flush roughly every 8 MiB of raw data
  protected static final int BYTES_PER_COMMIT = 8 * 1024 * 1024;

  /**
   * deleteStorage commits after this many removes, so a large account's storage is never deleted
   * in one transaction.
   */
  private static final int DELETES_PER_COMMIT = 10_000;

  /**
   * Slot keys are the 32-byte account hash followed by the 32-byte slot hash. These suffixes bound
   * the first and last slot of an account range.
   */
  private static final byte[] ZEROS = new byte[Bytes32.SIZE];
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
    try (final var accounts =
            flat.streamFromKey(accountSegment, from.toArrayUnsafe(), to.toArrayUnsafe());
        final var slots = new SlotCursor(concat(from.toArrayUnsafe(), ZEROS), concat(to.toArrayUnsafe(), ONES))) {
      final Iterator<Pair<byte[], byte[]>> accountIterator = accounts.iterator();
      while (accountIterator.hasNext()) {
        final var account = accountIterator.next();
        final var accountKey = account.getKey();
        // every slot sorting before this account belongs to an account without a stored leaf
        visitSlotsBefore(slots.iterator, accountKey, visitor);
        if (!visitor.onAccount(Bytes32.wrap(accountKey), Bytes.wrap(account.getValue()))) {
          // This replaces the cursor's iterator, so the loop must keep reading slots.iterator
          // rather than a saved copy.
          slots.skip(accountKey);
          continue;
        }
        // Slots with smaller prefixes were already consumed, so this visits exactly this account's
        // slots.
        visitSlotsUpTo(slots.iterator, accountKey, visitor);
      }
      // Slots after the last account have no stored leaf. Comparing against ONES drains all that
      // remain.
      visitSlotsUpTo(slots.iterator, ONES, visitor);
    }
  }

  /** A forward cursor over the storage segment. */
  private final class SlotCursor implements AutoCloseable {
    private final byte[] end;
    private Stream<Pair<byte[], byte[]>> stream;
    private PeekingIterator<Pair<byte[], byte[]>> iterator;

    private SlotCursor(final byte[] start, final byte[] end) {
      this.end = end;
      open(start);
    }

    private void open(final byte[] start) {
      // An inverted range yields no slots instead of reaching the storage call.
      stream =
          Arrays.compareUnsigned(start, end) > 0
              ? Stream.empty()
              : flat.streamFromKey(storageSegment, start, end);
      iterator = Iterators.peekingIterator(stream.iterator());
    }

    /** Drop the slots of a rejected account without feeding them to the visitor. */
    private void skip(final byte[] accountKey) {
      // When the next slot already belongs to a later account, nothing is skipped and the stream
      // stays open.
      if (!iterator.hasNext()
          || compareAccount(iterator.peek().getKey(), accountKey) != 0) {
        return;
      }
      stream.close();
      // Reopening at the next account's first key jumps past the rejected slots instead of reading
      // them. An empty increment means no later account hash exists, so no slot can follow.
      final var next = RangeManager.incrementBytes32(Bytes32.wrap(accountKey));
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

  @Override
  public void deleteStorage(final Bytes32 accountHash) {
    final var prefix = accountHash.toArrayUnsafe();
    try (final var slots =
        flat.streamFromKey(storageSegment, concat(prefix, ZEROS), concat(prefix, ONES))) {
      var batch = batch();
      try {
        var pending = 0;
        final Iterator<Pair<byte[], byte[]>> it = slots.iterator();
        while (it.hasNext()) {
          batch.removeStorage(accountHash, Bytes32.wrap(it.next().getKey(), Bytes32.SIZE));
          if (++pending == DELETES_PER_COMMIT) {
            batch.commit();
            batch = batch();
            pending = 0;
          }
        }
        batch.commit();
      } catch (final RuntimeException e) {
        batch.abort();
        throw e;
      }
    }
  }

  /**
   * Visits, in order, the slots sorting before {@code accountKey}: every slot whose account prefix
   * is smaller.
   */
  private static void visitSlotsBefore(
      final PeekingIterator<Pair<byte[], byte[]>> slots,
      final byte[] accountKey,
      final ScanVisitor visitor) {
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
    final var key = slot.getKey();
    visitor.onSlot(
        Bytes32.wrap(key, 0), Bytes32.wrap(key, Bytes32.SIZE), Bytes.wrap(slot.getValue()));
  }

  /**
   * Compares the first 32 bytes only, unsigned, so a 64-byte slot key equals its account's hash.
   * Both arrays need at least 32 bytes.
   */
  private static int compareAccount(final byte[] slotKey, final byte[] accountKey) {
    return Arrays.compareUnsigned(slotKey, 0, Bytes32.SIZE, accountKey, 0, Bytes32.SIZE);
  }

  private static byte[] concat(final byte[] first, final byte[] second) {
    return com.google.common.primitives.Bytes.concat(first, second);
  }
}
