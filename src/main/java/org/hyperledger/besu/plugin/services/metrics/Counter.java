package org.hyperledger.besu.plugin.services.metrics;

/** A monotonic count. */
public interface Counter {

  /** Adds one. */
  void inc();

  /**
   * Adds the given amount.
   *
   * @param amount the amount to add, not negative
   */
  void inc(long amount);
}
