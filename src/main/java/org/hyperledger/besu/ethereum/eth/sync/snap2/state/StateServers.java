package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.hyperledger.besu.ethereum.eth.manager.EthPeer;

/**
 * Tracks which peers answer SNAP requests and for which epochs they served or came back empty.
 *
 * <p>An empty answer for an epoch counts against a peer when:
 *
 * <ul>
 *   <li>another peer already served this epoch while this peer has not, or
 *   <li>this peer also came back empty for the previous epoch and has not served since before
 *       it.
 * </ul>
 *
 * <p>Each such strike excludes the peer for a time that doubles from 30 seconds, capped at 10
 * minutes. A serve for an epoch at or after the peer's last empty epoch clears the strikes and
 * lifts the exclusion.
 */
final class StateServers {
  private static final long FIRST_EXCLUSION_NANOS = TimeUnit.SECONDS.toNanos(30);
  private static final long MAX_EXCLUSION_NANOS = TimeUnit.MINUTES.toNanos(10);

  private final Map<EthPeer, Answers> answers = new HashMap<>();
  private int lastServedEpoch = -1;

  void served(final EthPeer peer, final int epoch) {
    final var record = answers.computeIfAbsent(peer, p -> new Answers());
    // Responses may arrive in any order; the high-water mark keeps an old epoch
    // from counting against a peer that serves the head right after.
    record.servedEpoch = Math.max(record.servedEpoch, epoch);
    lastServedEpoch = Math.max(lastServedEpoch, epoch);
    // A serve for an epoch older than the last empty one does not lift an exclusion.
    if (epoch < record.emptyEpoch) {
      return;
    }
    // Clearing the strikes means the next exclusion starts again at 30 seconds.
    record.strikes = 0;
    record.excludedUntil = 0;
    peer.setIsServingSnap(true);
  }

  /** @return true when the peer is excluded after this empty answer. */
  boolean empty(final EthPeer peer, final int epoch, final long now) {
    final var record = answers.computeIfAbsent(peer, p -> new Answers());
    // Repeat empties for the same epoch keep the earlier previous epoch, so retries cannot fake
    // two pivots in a row.
    if (record.emptyEpoch != epoch) {
      record.previousEmptyEpoch = record.emptyEpoch;
      record.emptyEpoch = epoch;
    }
    // The peer's own serve is excluded, so lastServedEpoch reaching this epoch means another peer
    // served it.
    final boolean othersServe = lastServedEpoch >= epoch && record.servedEpoch < epoch;
    final boolean twoPivots =
        record.previousEmptyEpoch == epoch - 1 && record.servedEpoch < epoch - 1;
    if (!othersServe && !twoPivots) {
      return false; // bad luck at a pivot nobody could have served yet
    }
    // An empty answer during an exclusion adds no strike, so strikes grow only after each
    // exclusion has run out.
    if (record.excludedUntil > now) {
      return true; // still excluded; no new strike
    }
    record.strikes++;
    // Strike n excludes for 30 s shifted left by n - 1: 30, 60, 120, 240 and 480 s, then 960 s cut
    // to the 600 s cap. Capping the shift at 5 keeps the shift small for any strike count.
    record.excludedUntil =
        now
            + Math.min(MAX_EXCLUSION_NANOS, FIRST_EXCLUSION_NANOS << Math.min(record.strikes - 1, 5));
    peer.setIsServingSnap(false);
    return true;
  }

  boolean hasServed(final EthPeer peer) {
    final var record = answers.get(peer);
    return record != null && record.servedEpoch >= 0;
  }

  int serving(final long now) {
    return (int)
        answers.values().stream()
            .filter(record -> record.servedEpoch >= 0 && record.excludedUntil <= now)
            .count();
  }

  /** The peers excluded at {@code now}. */
  Set<EthPeer> excluded(final long now) {
    // Disconnected peers no longer need tracking.
    answers.keySet().removeIf(EthPeer::isDisconnected);
    final Set<EthPeer> out = new HashSet<>();
    answers.forEach(
        (peer, record) -> {
          if (record.excludedUntil > now) {
            out.add(peer);
          }
        });
    return out;
  }

  private static final class Answers {
    private int servedEpoch = -1;
    private int emptyEpoch = -1;
    private int previousEmptyEpoch = -2;
    private int strikes;
    private long excludedUntil;
  }
}
