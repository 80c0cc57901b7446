package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Distinct code hashes wanted for bytecode download: de-duped and fed as batches. */
final class CodeQueue {

  private static final Logger LOG = LoggerFactory.getLogger(CodeQueue.class);

  /** De-dup cap: once reached, the seen set is cleared. */
  static final int SEEN_LIMIT = 200_000;

  private final SyncStateStorage storage;
  private final LinkedHashSet<Bytes32> queued = new LinkedHashSet<>();
  /** Sent but not yet answered. */
  private final Set<Bytes32> inFlight = new HashSet<>();
  private final Set<Bytes32> seen = new HashSet<>();

  CodeQueue(final SyncStateStorage storage) {
    this.storage = storage;
  }

  void add(final Bytes32 codeHash) {
    // Codes are widely shared, so most duplicates are dropped here.
    if (!seen.contains(codeHash) && !inFlight.contains(codeHash)) {
      // Clearing bounds memory at the cost of re-queueing some earlier hashes; take() drops those
      // already stored.
      if (seen.size() >= SEEN_LIMIT) {
        seen.clear();
      }
      // Keeps its own copy, so later changes to the caller's value cannot alter set entries.
      final Bytes32 copy = codeHash.copy();
      seen.add(copy);
      queued.add(copy);
    }
  }

  boolean isEmpty() {
    return queued.isEmpty();
  }

  int size() {
    return queued.size();
  }

  /** Pops up to {@code max} queued hashes whose code is not yet stored, marking them in flight. */
  List<Bytes32> take(final int max) {
    final List<Bytes32> batch = new ArrayList<>();
    for (final Iterator<Bytes32> it = queued.iterator();
        it.hasNext() && batch.size() < max; ) {
      final Bytes32 codeHash = it.next();
      // Removed even when skipped as stored, so a stored code is never sent.
      it.remove();
      // Skip codes already persisted.
      if (!isStored(codeHash)) {
        batch.add(codeHash);
      }
    }
    inFlight.addAll(batch);
    return batch;
  }

  /** The batch's fate once the peer answered: stored codes are finished, the rest re-queued. */
  void answered(final List<Bytes32> batch, final Set<Bytes32> stored) {
    for (final Bytes32 codeHash : batch) {
      // Only hashes still in flight are re-queued, so answering the same batch twice adds nothing.
      if (inFlight.remove(codeHash) && !stored.contains(codeHash)) {
        queued.add(codeHash);
      }
    }
  }

  private boolean isStored(final Bytes32 codeHash) {
    try {
      return storage.hasCode(codeHash);
    } catch (final RuntimeException e) {
      LOG.debug("Failed to look up bytecode {}", codeHash, e);
      // A failed lookup counts as not stored, so the code is fetched rather than dropped.
      return false;
    }
  }
}
