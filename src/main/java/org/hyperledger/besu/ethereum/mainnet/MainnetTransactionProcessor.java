package org.hyperledger.besu.ethereum.mainnet;

/**
 * Runs the transactions of a block on the EVM. The node does not execute transactions, so it holds
 * nothing.
 */
public class MainnetTransactionProcessor {}
