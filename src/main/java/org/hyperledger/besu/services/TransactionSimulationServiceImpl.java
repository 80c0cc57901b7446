package org.hyperledger.besu.services;

import javax.inject.Inject;

import org.hyperledger.besu.plugin.services.TransactionSimulationService;

/** The node's TransactionSimulationService. */
public class TransactionSimulationServiceImpl implements TransactionSimulationService {

  /** Creates the service. */
  @Inject
  public TransactionSimulationServiceImpl() {}
}
