package org.hyperledger.besu.plugin.services;

/** Lets plugins add RPC endpoints. */
public interface RpcEndpointService extends BesuService {}
