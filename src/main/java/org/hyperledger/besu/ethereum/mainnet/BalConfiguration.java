package org.hyperledger.besu.ethereum.mainnet;

import org.immutables.value.Value;

/**
 * How block processing uses a block access list (BAL). By default the state root is computed as
 * usual, execution is not parallelised, reads are pre-fetched in sorted batches of 100, and nothing
 * is logged on a mismatch.
 */
@Value.Immutable
public interface BalConfiguration {

  /**
   * Whether the state root from the BAL is enabled.
   *
   * @return {@code true} if the state root from the BAL is enabled, {@code false} otherwise
   */
  @Value.Default
  default boolean isBalStateRootEnabled() {
    return false;
  }

  /**
   * Whether perfect parallelization is enabled.
   *
   * @return {@code true} if perfect parallelization is enabled, {@code false} otherwise
   */
  @Value.Default
  default boolean isPerfectParallelizationEnabled() {
    return false;
  }

  /**
   * Whether BAL pre-fetch reading is enabled.
   *
   * @return true if pre-fetch reading is enabled, false otherwise.
   */
  @Value.Default
  default boolean isBalPreFetchReadingEnabled() {
    return true;
  }

  /**
   * Whether BAL pre-fetch sorting is enabled.
   *
   * @return true if pre-fetch sorting is enabled, false otherwise.
   */
  @Value.Default
  default boolean isBalPreFetchSortingEnabled() {
    return true;
  }

  /**
   * Whether BALs should be logged on mismatch.
   *
   * @return {@code true} if BALs should be logged on mismatch, {@code false} otherwise
   */
  @Value.Default
  default boolean shouldLogBalsOnMismatch() {
    return false;
  }

  /**
   * Batch size for BAL pre-fetching.
   *
   * @return pre-fetch batch size
   */
  @Value.Default
  default int getBalPreFetchBatchSize() {
    return 100;
  }
}
