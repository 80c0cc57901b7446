package org.hyperledger.besu.ethereum.trie;

/** A trie node is missing or invalid. */
public class MerkleTrieException extends RuntimeException {

  /**
   * Creates the exception.
   *
   * @param message what is wrong
   */
  public MerkleTrieException(final String message) {
    super(message);
  }
}
