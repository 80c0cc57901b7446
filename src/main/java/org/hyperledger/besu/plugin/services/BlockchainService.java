package org.hyperledger.besu.plugin.services;

/** Gives plugins access to the blockchain. */
public interface BlockchainService extends BesuService {}
