package org.hyperledger.besu.ethereum.chain;

/** Told of each block appended at the chain head. */
@FunctionalInterface
public interface BlockAddedObserver {

  /**
   * Called once the block is stored and is the chain head.
   *
   * @param event the block added
   */
  void onBlockAdded(BlockAddedEvent event);
}
