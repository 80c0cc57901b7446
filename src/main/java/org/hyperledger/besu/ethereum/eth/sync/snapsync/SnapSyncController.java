/*
 * Declares the controls for a snap sync run: start returns a future of its process state,
 * alongside stop, awaiting stop, pivot-state deletion and trailing-peer requirements.
 */
package org.hyperledger.besu.ethereum.eth.sync.snapsync;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.hyperledger.besu.ethereum.eth.sync.TrailingPeerRequirements;

public interface SnapSyncController {

  CompletableFuture<SnapSyncProcessState> start();

  void stop();

  void deletePivotSyncState();

  void awaitStop() throws InterruptedException;

  Optional<TrailingPeerRequirements> calculateTrailingPeerRequirements();
}
