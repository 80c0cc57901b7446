package org.hyperledger.besu.ethereum.eth.sync.snapsync;

import org.hyperledger.besu.ethereum.chain.Blockchain;
import org.hyperledger.besu.ethereum.eth.sync.common.checkpoint.Checkpoint;
import org.hyperledger.besu.ethereum.eth.sync.state.SyncState;

/** The start decision of a snap sync. */
public final class SnapDownloaderFactory {

  private SnapDownloaderFactory() {}

  /**
   * Whether the node holds no chain beyond what it trusts without syncing: its head is genesis, or
   * not above the checkpoint block when there is one.
   *
   * @param blockchain the node's chain
   * @param syncState the sync state, holding the checkpoint if any
   * @return true when a sync has everything still to do
   */
  public static boolean holdsNothingButTheTrustAnchor(
      final Blockchain blockchain, final SyncState syncState) {
    final long anchor = syncState.getCheckpoint().map(Checkpoint::blockNumber).orElse(0L);
    return blockchain.getChainHeadBlockNumber() <= anchor;
  }
}
