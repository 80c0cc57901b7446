package org.hyperledger.besu.services;

import javax.inject.Inject;

import org.hyperledger.besu.plugin.services.RpcEndpointService;

/** The node's RpcEndpointService. */
public class RpcEndpointServiceImpl implements RpcEndpointService {

  /** Creates the service. */
  @Inject
  public RpcEndpointServiceImpl() {}
}
