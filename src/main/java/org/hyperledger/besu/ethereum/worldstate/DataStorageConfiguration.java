package org.hyperledger.besu.ethereum.worldstate;

import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.immutables.value.Value;

/**
 * How the node stores its data. Only the format must be given; by default receipts are stored
 * compacted, history is kept, revert reasons are not stored and the extra settings keep their own
 * defaults.
 */
@Value.Immutable
public interface DataStorageConfiguration {

  /**
   * The layout of the world state in the database.
   *
   * @return the data storage format
   */
  DataStorageFormat getDataStorageFormat();

  /**
   * Settings of the world-state layers, trie logs and caches.
   *
   * @return the extra storage settings
   */
  @Value.Default
  default ExtraStorageConfiguration getExtraStorageConfiguration() {
    return ImmutableExtraStorageConfiguration.builder().build();
  }

  /**
   * Whether receipts are stored in compacted form, without the parts that can be derived again.
   *
   * @return {@code true} if receipt compaction is enabled
   */
  @Value.Default
  default boolean getReceiptCompactionEnabled() {
    return true;
  }

  /**
   * Whether block bodies and receipts older than the retained history are pruned.
   *
   * @return {@code true} if history expiry pruning is enabled
   */
  @Value.Default
  default boolean getHistoryExpiryPruneEnabled() {
    return false;
  }

  /**
   * Whether the revert reason of failed transactions is stored with their receipts.
   *
   * @return {@code true} if revert reasons are stored
   */
  @Value.Default
  default boolean getRevertReasonEnabled() {
    return false;
  }
}
