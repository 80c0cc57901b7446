package org.hyperledger.besu.ethereum.eth.transactions;

/**
 * Keeps the blobs of blob transactions that left the pool, so they can be restored if their
 * transactions come back. Empty for now: nothing in the node stores or reads blobs yet.
 */
public class BlobCache {

  /** Creates an empty cache. */
  public BlobCache() {}
}
