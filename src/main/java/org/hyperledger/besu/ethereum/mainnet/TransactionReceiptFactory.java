package org.hyperledger.besu.ethereum.mainnet;

/**
 * Builds the receipt of an executed transaction. The node does not execute transactions, so it
 * declares no call.
 */
public interface TransactionReceiptFactory {}
