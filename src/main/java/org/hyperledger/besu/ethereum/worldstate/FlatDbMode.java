package org.hyperledger.besu.ethereum.worldstate;

/** How complete the flat account and storage tables of a path-based world state are. */
public enum FlatDbMode {
  /** The flat tables may lack entries that the trie holds. */
  PARTIAL,
  /** The flat tables hold every account and slot of the state. */
  FULL
}
