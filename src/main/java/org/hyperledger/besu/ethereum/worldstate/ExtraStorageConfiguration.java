package org.hyperledger.besu.ethereum.worldstate;

import org.immutables.value.Value;

/**
 * Settings of the layered world state: how far back states can be rebuilt, how trie logs are
 * pruned, parallel processing, and the experimental options in {@link Unstable}.
 */
@Value.Immutable
public interface ExtraStorageConfiguration {

  /**
   * How many block layers back a world state can be rebuilt from trie logs.
   *
   * @return the maximum number of layers to load
   */
  @Value.Default
  default Long getMaxLayersToLoad() {
    return 512L;
  }

  /**
   * @return {@code true} if trie log limiting is enabled
   */
  @Value.Default
  default boolean getLimitTrieLogsEnabled() {
    return true;
  }

  /**
   * @return {@code int} the trie log pruning window size
   */
  @Value.Default
  default int getTrieLogPruningWindowSize() {
    return 5_000;
  }

  /**
   * @return {@code true} if parallel transaction processing is enabled
   */
  @Value.Default
  default boolean getParallelTxProcessingEnabled() {
    return false;
  }

  /**
   * Whether the state root is computed with several threads.
   *
   * @return {@code true} if parallel state root computation is enabled
   */
  @Value.Default
  default boolean getParallelStateRootComputationEnabled() {
    return false;
  }

  /**
   * The experimental settings.
   *
   * @return the unstable settings
   */
  @Value.Default
  default Unstable getUnstable() {
    return ImmutableExtraStorageConfiguration.Unstable.builder().build();
  }

  /** Experimental storage settings; all off except storing code by its hash. */
  @Value.Immutable
  interface Unstable {

    /**
     * @return {@code true} if the full flat database mode is enabled
     */
    @Value.Default
    default boolean getFullFlatDbEnabled() {
      return false;
    }

    /**
     * @return an option to enable code storage by code hash
     */
    @Value.Default
    default boolean getCodeStoredByCodeHashEnabled() {
      return true;
    }

    /**
     * @return boolean indicating whether the bonsai cross block cache is enabled
     */
    @Value.Default
    default boolean getBonsaiCrossBlockCacheEnabled() {
      return false;
    }

    /**
     * Bonsai cross block accounts cache size
     *
     * @return bonsai cross block accounts cache size
     */
    @Value.Default
    default long getBonsaiCrossBlockCacheAccountSize() {
      return 10_000L;
    }

    /**
     * Bonsai cross block storage cache size
     *
     * @return bonsai cross block storage cache size
     */
    @Value.Default
    default long getBonsaiCrossBlockCacheStorageSize() {
      return 100_000L;
    }

    /**
     * @return boolean signalling whether bonsai archive state proofs should be stored
     */
    @Value.Default
    default boolean getBonsaiArchiveStateProofsEnabled() {
      return false;
    }

    /**
     * Bonsai archive shallow checkpoint interval
     *
     * @return bonsai archive shallow checkpoint interval
     */
    @Value.Default
    default int getBonsaiArchiveShallowCheckpointInterval() {
      return 10_000;
    }

    /**
     * Bonsai archive deep checkpoint interval
     *
     * @return bonsai archive deep checkpoint interval
     */
    @Value.Default
    default int getBonsaiArchiveDeepCheckpointInterval() {
      return 100_000;
    }
  }
}
