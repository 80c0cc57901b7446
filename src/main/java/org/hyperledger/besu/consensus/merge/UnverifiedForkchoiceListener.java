package org.hyperledger.besu.consensus.merge;

/** Told of each forkchoice update as it arrives, before it is checked. */
@FunctionalInterface
public interface UnverifiedForkchoiceListener {

  /**
   * Called for each forkchoice update.
   *
   * @param event the update
   */
  void onNewUnverifiedForkchoice(ForkchoiceEvent event);
}
