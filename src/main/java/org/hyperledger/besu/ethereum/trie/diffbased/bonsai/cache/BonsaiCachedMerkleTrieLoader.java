package org.hyperledger.besu.ethereum.trie.diffbased.bonsai.cache;

/**
 * Preloads the trie nodes that Bonsai world-state updates will touch. This node preloads none, so
 * the loader holds nothing.
 */
public class BonsaiCachedMerkleTrieLoader {}
