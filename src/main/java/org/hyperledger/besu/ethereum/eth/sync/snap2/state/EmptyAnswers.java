package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.HashSet;
import java.util.Set;

import org.hyperledger.besu.ethereum.eth.manager.EthPeer;

/** Tracks empty range answers in a row and the peers that gave them. */
final class EmptyAnswers {

  /** Empty answers in a row, pool-wide, needed. */
  private static final int IN_A_ROW = 12;

  /** Peers that must each give an empty answer, capped by the candidate count. */
  private static final int PEERS = 3;

  private final Set<EthPeer> peers = new HashSet<>();
  private int inARow;

  /** Records an empty answer; true once there are enough empties from enough peers. */
  boolean add(final EthPeer peer, final int candidates) {
    inARow++;
    peers.add(peer);
    // With 2 candidates, 12 empties from 2 peers suffice; with 0 candidates any 12 empties do.
    return inARow >= IN_A_ROW && peers.size() >= Math.min(PEERS, candidates);
  }

  /** Stops counting the peer. */
  void forget(final EthPeer peer) {
    // The in-a-row count is kept.
    peers.remove(peer);
  }

  /** Resets the count and the peers. */
  void clear() {
    inARow = 0;
    peers.clear();
  }
}
