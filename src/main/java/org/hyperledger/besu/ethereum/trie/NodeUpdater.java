package org.hyperledger.besu.ethereum.trie;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;

/** Receives trie nodes; a location is the nibble path from the root, one nibble per byte. */
@FunctionalInterface
public interface NodeUpdater {

  /**
   * Stores one node.
   *
   * @param location the node's nibble path, {@code Bytes.EMPTY} for the root
   * @param hash keccak-256 of the node
   * @param value the node's RLP
   */
  void store(Bytes location, Bytes32 hash, Bytes value);
}
