package org.hyperledger.besu.ethereum.worldstate;

/** Keeps the keys (addresses and storage slots) that the world-state trie keys were hashed from. */
public interface WorldStatePreimageStorage {}
