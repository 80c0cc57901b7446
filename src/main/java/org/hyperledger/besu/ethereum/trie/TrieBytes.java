package org.hyperledger.besu.ethereum.trie;

import org.apache.tuweni.bytes.Bytes;

/** Byte helpers for trie keys. */
public final class TrieBytes {

  private TrieBytes() {}

  /**
   * Concatenates values, for example an account hash and a slot hash into a 64-byte slot key.
   *
   * @param values the parts in order
   * @return their concatenation
   */
  public static Bytes concat(final Bytes... values) {
    return Bytes.concatenate(values);
  }
}
