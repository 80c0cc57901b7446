package org.hyperledger.besu.ethereum.eth.sync.snapsync.request;

/** A node of the classic snap world-state download, which this node does not run. */
public abstract class SnapDataRequest {}
