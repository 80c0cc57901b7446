package org.hyperledger.besu.ethereum.eth.manager;

import org.hyperledger.besu.datatypes.Hash;

/**
 * What a peer's chain is known to be: its best block from the status, raised by its announcements.
 */
public final class ChainState {

  private volatile BestBlock bestBlock = new BestBlock(Hash.ZERO, 0);

  /**
   * The peer's best block as last learnt.
   *
   * @return the best block; its number is 0 while unknown
   */
  public BestBlock getBestBlock() {
    return bestBlock;
  }

  /**
   * The peer's estimated chain height.
   *
   * @return the height, or 0 while unknown
   */
  public long getEstimatedHeight() {
    return bestBlock.getNumber();
  }

  /** Takes the best block named by the peer's status; its number is not known yet. */
  synchronized void statusReceived(final Hash bestHash) {
    bestBlock = new BestBlock(bestHash, 0);
  }

  /** Takes an announced block if it is above the current estimate. */
  synchronized void update(final Hash hash, final long number) {
    if (number > bestBlock.getNumber()) {
      bestBlock = new BestBlock(hash, number);
    }
  }

  /** A peer's best block: its hash and number, 0 when unknown. */
  public static final class BestBlock {

    private final Hash hash;
    private final long number;

    private BestBlock(final Hash hash, final long number) {
      this.hash = hash;
      this.number = number;
    }

    /**
     * The block hash.
     *
     * @return the hash
     */
    public Hash getHash() {
      return hash;
    }

    /**
     * The block number.
     *
     * @return the number, 0 when unknown
     */
    public long getNumber() {
      return number;
    }
  }
}
