package org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.trienode;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;

/** The key of a storage-trie node in the location-keyed node segment. */
public final class TrieNodeKey {

  private TrieNodeKey() {}

  /**
   * The account hash followed by the node's location, so the nodes of one account's storage trie
   * stay apart from other accounts' and from the account trie (whose keys are bare locations).
   *
   * @param accountHash the hash of the account owning the storage trie
   * @param location the node's nibble path in that trie, one nibble per byte
   * @return the 32-byte hash followed by the location
   */
  public static Bytes of(final Hash accountHash, final Bytes location) {
    return Bytes.concatenate(accountHash.getBytes(), location);
  }
}
