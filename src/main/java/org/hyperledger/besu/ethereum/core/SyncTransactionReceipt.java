package org.hyperledger.besu.ethereum.core;

import org.apache.tuweni.bytes.Bytes;

/**
 * A transaction receipt as downloaded during sync, kept as its wire RLP item {@code [type,
 * status-or-state-root, cumulative-gas, logs]}.
 */
public final class SyncTransactionReceipt {

  private final Bytes rlpBytes;

  /**
   * Wraps the RLP item of a receipt.
   *
   * @param rlpBytes the receipt's RLP item
   */
  public SyncTransactionReceipt(final Bytes rlpBytes) {
    this.rlpBytes = rlpBytes;
  }

  /**
   * Returns the receipt's RLP item.
   *
   * @return the RLP bytes
   */
  public Bytes getRlpBytes() {
    return rlpBytes;
  }
}
