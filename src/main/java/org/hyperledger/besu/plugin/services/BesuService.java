package org.hyperledger.besu.plugin.services;

/** A service that the node offers to its plugins. */
public interface BesuService {}
