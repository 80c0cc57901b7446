package org.hyperledger.besu.ethereum.trie;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;

/** Looks up stored trie nodes; a location is the nibble path from the root, one nibble per byte. */
@FunctionalInterface
public interface NodeLoader {

  /**
   * Loads one node.
   *
   * @param location the node's nibble path, {@code Bytes.EMPTY} for the root
   * @param hash keccak-256 of the node
   * @return the node's RLP, or empty if it is not stored
   */
  Optional<Bytes> getNode(Bytes location, Bytes32 hash);
}
