package org.hyperledger.besu.consensus.merge;

import org.hyperledger.besu.ethereum.core.BlockHeader;

/** Told of the header of each new payload the consensus client sends. */
@FunctionalInterface
public interface NewPayloadListener {

  /**
   * Called for each new payload.
   *
   * @param header the header of the payload's block
   */
  void onNewPayload(BlockHeader header);
}
