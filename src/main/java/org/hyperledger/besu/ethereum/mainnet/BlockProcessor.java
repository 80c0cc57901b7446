package org.hyperledger.besu.ethereum.mainnet;

/**
 * Executes the blocks of one fork. The node does not execute transactions, so the contract
 * declares no processing call.
 */
public interface BlockProcessor {}
