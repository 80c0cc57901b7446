package org.hyperledger.besu.consensus.merge;

import org.hyperledger.besu.datatypes.Hash;

/** A forkchoice update from the consensus client, not yet checked against the local chain. */
public final class ForkchoiceEvent {

  private final Hash headBlockHash;

  /**
   * Creates the event.
   *
   * @param headBlockHash the hash of the head block the consensus client chose, may be null
   */
  public ForkchoiceEvent(final Hash headBlockHash) {
    this.headBlockHash = headBlockHash;
  }

  /**
   * The hash of the chosen head block.
   *
   * @return the head block hash; null when the update named none
   */
  public Hash getHeadBlockHash() {
    return headBlockHash;
  }
}
