package org.hyperledger.besu.ethereum.worldstate;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.trie.CompactEncoding;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.MerkleTrieException;
import org.hyperledger.besu.ethereum.trie.NodeLoader;

/**
 * Looks up the values of a stored Merkle Patricia trie with 32-byte keys, walking from the root
 * and loading only the nodes on the key's path.
 */
final class StoredTrieReader {

  private static final int BRANCH_ITEMS = 17;

  private final NodeLoader loader;
  private final Bytes32 rootHash;

  StoredTrieReader(final NodeLoader loader, final Bytes32 rootHash) {
    this.loader = loader;
    this.rootHash = rootHash;
  }

  /**
   * The leaf value of a key.
   *
   * @param key the key
   * @return the value, or empty if the trie does not hold the key
   * @throws MerkleTrieException if a node on the key's path is missing or invalid
   */
  Optional<Bytes> get(final Bytes32 key) {
    if (rootHash.equals(MerkleTrie.EMPTY_TRIE_NODE_HASH)) {
      return Optional.empty();
    }
    final Bytes path = nibbles(key);
    Optional<Bytes> node = Optional.of(load(Bytes.EMPTY, rootHash));
    int depth = 0;
    while (node.isPresent()) {
      final RLPInput in = RLP.input(node.get());
      final int items = in.enterList();
      if (items == BRANCH_ITEMS) {
        // all keys have the same length, so no key ends at a branch
        if (depth == path.size()) {
          throw new MerkleTrieException("trie node deeper than the key length");
        }
        for (int skipped = 0; skipped < path.get(depth); skipped++) {
          in.skipNext();
        }
        depth++;
        node = child(in, path.slice(0, depth));
      } else if (items == 2) {
        final Bytes nodePath = CompactEncoding.decode(in.readBytes());
        final boolean leaf =
            !nodePath.isEmpty()
                && nodePath.get(nodePath.size() - 1) == CompactEncoding.LEAF_TERMINATOR;
        final Bytes segment = leaf ? nodePath.slice(0, nodePath.size() - 1) : nodePath;
        if (depth + segment.size() > path.size()
            || !path.slice(depth, segment.size()).equals(segment)) {
          return Optional.empty();
        }
        depth += segment.size();
        if (leaf) {
          return depth == path.size() ? Optional.of(in.readBytes()) : Optional.empty();
        }
        node = child(in, path.slice(0, depth));
      } else {
        throw new MerkleTrieException("invalid trie node of " + items + " items");
      }
    }
    return Optional.empty();
  }

  /** The child at the reader's position: embedded, referenced by hash, or absent. */
  private Optional<Bytes> child(final RLPInput in, final Bytes location) {
    if (in.nextIsList()) {
      return Optional.of(in.readAsRlp().raw());
    }
    final Bytes ref = in.readBytes();
    if (ref.isEmpty()) {
      return Optional.empty();
    }
    if (ref.size() != Bytes32.SIZE) {
      throw new MerkleTrieException("invalid child reference " + ref);
    }
    return Optional.of(load(location, Bytes32.wrap(ref)));
  }

  private Bytes load(final Bytes location, final Bytes32 hash) {
    return loader
        .getNode(location, hash)
        .orElseThrow(
            () -> new MerkleTrieException("missing trie node " + hash + " at " + location));
  }

  private static Bytes nibbles(final Bytes32 key) {
    final byte[] out = new byte[Bytes32.SIZE * 2];
    for (int i = 0; i < Bytes32.SIZE; i++) {
      out[2 * i] = (byte) ((key.get(i) & 0xff) >>> 4);
      out[2 * i + 1] = (byte) (key.get(i) & 0x0f);
    }
    return Bytes.wrap(out);
  }
}
