package org.hyperledger.besu.ethereum.eth.sync.snapsync.request;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.manager.task.EthTask;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncMetricsManager;

public interface SnapRequestContext {
  void enqueueRequest(SnapDataRequest snapDataRequest);

  void enqueueRequests(final Stream<SnapDataRequest> requests);

  /**
   * Paired with removeOutstandingTask for the same task instance.
   */
  void addOutstandingTask(EthTask<?> ethTask);

  void removeOutstandingTask(EthTask<?> ethTask);

  void setRootNodeData(Bytes rootNodeData);

  SnapSyncMetricsManager getMetricsManager();

  void addAccountToHealingList(Bytes location);

  /**
   * Empty when the account has no refreshed root available; a present value pairs the storage root
   * with the state root it belongs to.
   */
  Optional<RefreshedStorageRoot> getRefreshedStorageRoot(final Hash accountHash);

  // Register a storage root refresh request for an account
  void requestStorageRootRefresh(final Hash accountHash);

  // Mark refresh complete when the actual storage root arrives
  void completeStorageRootRefresh(
      final Hash accountHash, final Hash stateRoot, final Bytes32 storageRoot);

  /** Current state-root epoch and storage root for an account with a pending refresh request. */
  record RefreshedStorageRoot(Hash stateRoot, Bytes32 storageRoot) {}
}
