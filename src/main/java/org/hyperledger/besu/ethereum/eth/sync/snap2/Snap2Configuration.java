package org.hyperledger.besu.ethereum.eth.sync.snap2;

import java.time.Duration;
import java.util.Optional;

import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateSync;

/** The SNAP2 tuning for state sync, chain sync and pivot moves. */
record Snap2Configuration(
    StateSync.Settings state,
    SyncChain.Settings chain,
    PivotMoves.Settings moves,
    /** How many worker threads to use. */
    int workerThreads,
    /** Concurrent trie builds. */
    int trieBuildThreads,
    /** Interval between polls. */
    Duration pollInterval) {

  /**
   * Fixed defaults, except for the worker and trie build thread counts: those scale with the
   * available processors, with at least two.
   */
  static Snap2Configuration create(
      final int headersPerRequest,
      final boolean headersToCheckpointOnly,
      final boolean indexTransactions,
      final Optional<Difficulty> terminalTotalDifficulty) {
    // Uses at least two threads, even on a single processor.
    final int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
    return new Snap2Configuration(
        new StateSync.Settings(64 * 1024, 512 * 1024, 256, 64, 64),
        new SyncChain.Settings(
            headersPerRequest,
            64,
            128,
            headersToCheckpointOnly,
            indexTransactions,
            terminalTotalDifficulty),
        new PivotMoves.Settings(64, 32),
        threads,
        threads,
        Duration.ofSeconds(2));
  }
}
