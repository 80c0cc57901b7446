package org.hyperledger.besu.services;

import javax.inject.Inject;

import org.hyperledger.besu.plugin.services.BlockchainService;

/** The node's BlockchainService. */
public class BlockchainServiceImpl implements BlockchainService {

  /** Creates the service. */
  @Inject
  public BlockchainServiceImpl() {}
}
