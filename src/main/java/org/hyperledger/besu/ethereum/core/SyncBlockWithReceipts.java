/*
 * Pairs a synced block with its receipts. Header, hash and number are read from the wrapped block
 * on each call rather than stored, so they always agree with it. The receipts list is kept as
 * given, with no check that its size matches the block's transactions.
 */
package org.hyperledger.besu.ethereum.core;

import java.util.List;

import org.hyperledger.besu.datatypes.Hash;

/** A block downloaded during sync together with the receipts of its transactions. */
public final class SyncBlockWithReceipts {

  private final SyncBlock block;
  private final List<SyncTransactionReceipt> receipts;

  public SyncBlockWithReceipts(
      final SyncBlock block, final List<SyncTransactionReceipt> receipts) {
    this.block = block;
    this.receipts = receipts;
  }

  public SyncBlock getBlock() {
    return block;
  }

  public List<SyncTransactionReceipt> getReceipts() {
    return receipts;
  }

  public BlockHeader getHeader() {
    return block.getHeader();
  }

  public Hash getHash() {
    return block.getHash();
  }

  public long getNumber() {
    return block.getHeader().getNumber();
  }
}
