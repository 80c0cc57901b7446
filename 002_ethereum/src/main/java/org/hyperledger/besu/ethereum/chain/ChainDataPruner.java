package org.hyperledger.besu.ethereum.chain;

import com.google.common.base.Preconditions;

/** The retention of bodies and receipts: only a fixed number of the latest blocks keep them. */
public final class ChainDataPruner {

  private final long blocksRetained;

  /**
   * Creates the pruner.
   *
   * @param blocksRetained how many blocks, the head included, keep their bodies and receipts
   */
  public ChainDataPruner(final long blocksRetained) {
    Preconditions.checkArgument(blocksRetained > 0, "at least the head is retained");
    this.blocksRetained = blocksRetained;
  }

  /**
   * The lowest block whose body and receipts are kept for a chain head, so a back-fill stops
   * there. For example, 1000 blocks retained and head 5000 give 4001.
   *
   * @param chainHead the chain head number
   * @return the lowest block kept, at least 0
   */
  public long lowestToBackfill(final long chainHead) {
    return Math.max(0, chainHead - blocksRetained + 1);
  }
}
