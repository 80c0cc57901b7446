package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import org.apache.tuweni.bytes.Bytes32;

/** A contiguous slice of the account trie keyspace being walked. */
final class RangeTask {

  final Bytes32 limit;
  /**
   * Starts at origin; limit stays fixed for the task's life.
   */
  Bytes32 next;
  boolean inFlight;
  boolean done;

  RangeTask(final Bytes32 origin, final Bytes32 limit) {
    this.limit = limit;
    this.next = origin;
  }
}
