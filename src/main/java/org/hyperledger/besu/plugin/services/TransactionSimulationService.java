package org.hyperledger.besu.plugin.services;

/** Lets plugins simulate transactions. */
public interface TransactionSimulationService extends BesuService {}
