package org.hyperledger.besu.ethereum.storage.keyvalue;

import org.hyperledger.besu.plugin.services.storage.SegmentIdentifier;

/** The segments of the node's database; each constant's name is its column family name. */
public enum KeyValueSegmentIdentifier implements SegmentIdentifier {
  /** Flat accounts of the path-based world state, keyed by account hash. */
  ACCOUNT_INFO_STATE,
  /** Flat storage slots of the path-based world state, keyed by account hash then slot hash. */
  ACCOUNT_STORAGE_STORAGE,
  /** Contract code, keyed by code hash. */
  CODE_STORAGE,
  /** Trie nodes of the path-based world state, keyed by location. */
  TRIE_BRANCH_STORAGE,
  /** Trie nodes and code of the hash-keyed world state, each keyed by its hash. */
  WORLD_STATE,
  /** Accounts staged by the snap sync over a hash-keyed world state, keyed by account hash. */
  SNAPSYNC_FLAT_ACCOUNTS,
  /** Storage slots staged by the snap sync, keyed by account hash then slot hash. */
  SNAPSYNC_FLAT_STORAGE,
  /** Headers, bodies, receipts, total difficulties, the canonical index and the chain markers. */
  BLOCKCHAIN;

  @Override
  public String getName() {
    return name();
  }
}
