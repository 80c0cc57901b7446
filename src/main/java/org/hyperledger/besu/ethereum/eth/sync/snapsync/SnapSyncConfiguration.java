package org.hyperledger.besu.ethereum.eth.sync.snapsync;

/** The settings of a snap sync. */
public final class SnapSyncConfiguration {

  private final boolean snapSyncTransactionIndexingEnabled;
  private final boolean snap2BackfillEnabled;

  /**
   * Creates the settings.
   *
   * @param snapSyncTransactionIndexingEnabled whether the downloaded bodies' transactions are
   *     indexed by hash
   * @param snap2BackfillEnabled whether bodies and receipts missing below the synced range are
   *     downloaded in the background after the sync
   */
  public SnapSyncConfiguration(
      final boolean snapSyncTransactionIndexingEnabled, final boolean snap2BackfillEnabled) {
    this.snapSyncTransactionIndexingEnabled = snapSyncTransactionIndexingEnabled;
    this.snap2BackfillEnabled = snap2BackfillEnabled;
  }

  public boolean isSnapSyncTransactionIndexingEnabled() {
    return snapSyncTransactionIndexingEnabled;
  }

  public boolean isSnap2BackfillEnabled() {
    return snap2BackfillEnabled;
  }
}
