package org.hyperledger.besu.ethereum.chain;

/** The retention of bodies and receipts: only a fixed number of the latest blocks keep them. */
public interface ChainDataPruner {

  /**
   * The lowest block whose body and receipts are kept for a chain head, so a back-fill stops
   * there. For example, 1000 blocks retained and head 5000 give 4001.
   *
   * @param chainHead the chain head number
   * @return the lowest block kept, at least 0
   */
  long lowestToBackfill(long chainHead);
}
