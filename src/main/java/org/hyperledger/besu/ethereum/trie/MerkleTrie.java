package org.hyperledger.besu.ethereum.trie;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;

/** Constants of the Merkle Patricia trie. */
public final class MerkleTrie {

  /** The RLP of the empty trie: the empty string 0x80. */
  public static final Bytes EMPTY_TRIE_NODE = Bytes.of(0x80);

  /** The root hash of the empty trie, keccak-256 of {@link #EMPTY_TRIE_NODE}. */
  public static final Bytes32 EMPTY_TRIE_NODE_HASH = Hash.hash(EMPTY_TRIE_NODE).getBytes();

  private MerkleTrie() {}
}
