package org.hyperledger.besu.ethereum.eth.sync.snapsync;

/** The metrics of the classic snap world-state download, which this node does not run. */
public final class SnapSyncMetricsManager {

  private SnapSyncMetricsManager() {}
}
