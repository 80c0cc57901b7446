package org.hyperledger.besu.ethereum.eth.sync;

import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncConfiguration;

/** The settings of the node's synchronizer. */
public final class SynchronizerConfiguration {

  private final int downloaderHeaderRequestSize;
  private final boolean snapSyncHeadersToCheckpointOnly;
  private final SnapSyncConfiguration snapSyncConfiguration;

  /**
   * Creates the settings.
   *
   * @param downloaderHeaderRequestSize headers asked for in one request
   * @param snapSyncHeadersToCheckpointOnly whether headers are downloaded down to the checkpoint
   *     only, not to genesis
   * @param snapSyncConfiguration the snap sync settings
   */
  public SynchronizerConfiguration(
      final int downloaderHeaderRequestSize,
      final boolean snapSyncHeadersToCheckpointOnly,
      final SnapSyncConfiguration snapSyncConfiguration) {
    this.downloaderHeaderRequestSize = downloaderHeaderRequestSize;
    this.snapSyncHeadersToCheckpointOnly = snapSyncHeadersToCheckpointOnly;
    this.snapSyncConfiguration = snapSyncConfiguration;
  }

  public int getDownloaderHeaderRequestSize() {
    return downloaderHeaderRequestSize;
  }

  public boolean isSnapSyncHeadersToCheckpointOnly() {
    return snapSyncHeadersToCheckpointOnly;
  }

  public SnapSyncConfiguration getSnapSyncConfiguration() {
    return snapSyncConfiguration;
  }
}
