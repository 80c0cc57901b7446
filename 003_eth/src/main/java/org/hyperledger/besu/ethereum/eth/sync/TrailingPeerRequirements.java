package org.hyperledger.besu.ethereum.eth.sync;

/**
 * How many peers behind the node a sync still accepts, and the height below which a peer counts as
 * behind.
 *
 * @param minimumHeightToBeUpToDate the height a peer must reach not to be trailing
 * @param maxTrailingPeers the number of trailing peers allowed
 */
public record TrailingPeerRequirements(long minimumHeightToBeUpToDate, long maxTrailingPeers) {}
