package org.hyperledger.besu.plugin.services.worldstate;

/**
 * A world state handed out by the node's world-state archive. The node's instances are also
 * read views of the accounts ({@code evm.worldstate.WorldState}) and are closed after use.
 */
public interface MutableWorldState {}
