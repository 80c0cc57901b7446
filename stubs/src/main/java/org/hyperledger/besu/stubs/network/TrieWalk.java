// Stand-in: part of the Ethereum network around the node (its peers' state serving). Walks the
// tries the stand-in peers keep, to serve snap ranges with their proofs.
package org.hyperledger.besu.stubs.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.trie.CompactEncoding;
import org.hyperledger.besu.ethereum.trie.MerkleTrieException;

/**
 * Reads 32-byte-key Merkle Patricia tries from nodes kept by hash: leaves in key order from an
 * origin, and the nodes on the path to a key, which are the proof of that key's place.
 */
final class TrieWalk {

  private final Function<Bytes32, Optional<Bytes>> nodes;

  /**
   * A walker over kept nodes.
   *
   * @param nodes finds a node's RLP by its hash
   */
  TrieWalk(final Function<Bytes32, Optional<Bytes>> nodes) {
    this.nodes = nodes;
  }

  /** Receives leaves in ascending key order. */
  @FunctionalInterface
  private interface LeafVisitor {
    /** Returns false to stop the walk. */
    boolean visit(Bytes32 key, Bytes value);
  }

  /**
   * The leaves of a range: from the origin, up to and including the first key at or past the
   * limit, stopping once the keys and values reach the byte budget (at least one leaf is given).
   *
   * @param keys the keys served
   * @param values their leaf values
   * @param cut whether the walk stopped before the end of the trie
   */
  record Range(List<Bytes32> keys, List<Bytes> values, boolean cut) {}

  /**
   * Collects a range of leaves.
   *
   * @param root the trie root
   * @param origin the first key wanted
   * @param limit the key after which to stop
   * @param maxBytes the soft byte budget
   * @return the range
   * @throws MerkleTrieException if a node is missing
   */
  Range range(final Bytes32 root, final Bytes32 origin, final Bytes32 limit, final long maxBytes) {
    final List<Bytes32> keys = new ArrayList<>();
    final List<Bytes> values = new ArrayList<>();
    final long[] size = {0};
    final boolean complete =
        leavesFrom(
            root,
            origin,
            (key, value) -> {
              keys.add(key);
              values.add(value);
              size[0] += Bytes32.SIZE + value.size();
              return key.compareTo(limit) < 0 && size[0] < maxBytes;
            });
    return new Range(keys, values, !complete);
  }

  /**
   * Visits the leaves whose keys are at or above the origin, in ascending order.
   *
   * @param root the trie root
   * @param origin the lowest key
   * @param visitor receives each leaf; false stops
   * @return true if the walk reached the end of the trie, false if the visitor stopped it
   */
  private boolean leavesFrom(final Bytes32 root, final Bytes32 origin, final LeafVisitor visitor) {
    if (root.equals(Hash.EMPTY_TRIE_HASH.getBytes())) {
      return true;
    }
    return leaves(resolve(root), Bytes.EMPTY, nibbles(origin), true, visitor);
  }

  /**
   * Adds the hashed nodes on the path from the root towards a key, root first, as far as the trie
   * goes along it.
   *
   * @param root the trie root
   * @param key the key
   * @param out receives the nodes' RLP
   */
  void pathNodes(final Bytes32 root, final Bytes32 key, final Collection<Bytes> out) {
    if (root.equals(Hash.EMPTY_TRIE_HASH.getBytes())) {
      return;
    }
    final Bytes path = nibbles(key);
    Bytes ref = root;
    int depth = 0;
    while (true) {
      final Bytes rlp = resolve(ref);
      if (ref.size() == Bytes32.SIZE) {
        out.add(rlp);
      }
      final RLPInput in = RLP.input(rlp);
      final int items = in.enterList();
      if (items == 17) {
        if (depth >= path.size()) {
          return;
        }
        for (int i = 0; i < path.get(depth); i++) {
          in.skipNext();
        }
        final Optional<Bytes> child = childRef(in);
        if (child.isEmpty()) {
          return;
        }
        ref = child.get();
        depth++;
      } else {
        final Bytes nodePath = CompactEncoding.decode(in.readBytes());
        if (isLeaf(nodePath)
            || depth + nodePath.size() > path.size()
            || !path.slice(depth, nodePath.size()).equals(nodePath)) {
          return;
        }
        ref = childRef(in).orElseThrow(() -> new MerkleTrieException("extension without child"));
        depth += nodePath.size();
      }
    }
  }

  /**
   * Visits the hashed nodes reachable from a root, skipping the subtree of a node the visitor has
   * seen, and every leaf value below the nodes visited.
   *
   * @param root the trie root
   * @param onNode receives each hashed node's hash; returns false for a node already seen
   * @param onLeaf receives each leaf value
   */
  void visitAll(
      final Bytes32 root, final Predicate<Bytes32> onNode, final Consumer<Bytes> onLeaf) {
    if (!root.equals(Hash.EMPTY_TRIE_HASH.getBytes())) {
      visitNode(root, onNode, onLeaf);
    }
  }

  private void visitNode(
      final Bytes ref, final Predicate<Bytes32> onNode, final Consumer<Bytes> onLeaf) {
    if (ref.size() == Bytes32.SIZE && !onNode.test(Bytes32.wrap(ref))) {
      return;
    }
    final RLPInput in = RLP.input(resolve(ref));
    final int items = in.enterList();
    if (items == 17) {
      for (int i = 0; i < 16; i++) {
        childRef(in).ifPresent(child -> visitNode(child, onNode, onLeaf));
      }
    } else {
      final Bytes nodePath = CompactEncoding.decode(in.readBytes());
      if (isLeaf(nodePath)) {
        onLeaf.accept(in.readBytes());
      } else {
        visitNode(childRef(in).orElseThrow(), onNode, onLeaf);
      }
    }
  }

  /**
   * Walks a subtree in key order.
   *
   * @param rlp the subtree's node
   * @param prefix the nibbles leading to it
   * @param origin the origin's nibbles
   * @param bounded whether the prefix equals the origin's first nibbles, so keys below the
   *     origin may lie in the subtree
   */
  private boolean leaves(
      final Bytes rlp,
      final Bytes prefix,
      final Bytes origin,
      final boolean bounded,
      final LeafVisitor visitor) {
    final RLPInput in = RLP.input(rlp);
    final int items = in.enterList();
    if (items == 17) {
      final int depth = prefix.size();
      final int first = bounded ? origin.get(depth) : 0;
      for (int i = 0; i < first; i++) {
        in.skipNext();
      }
      for (int i = first; i < 16; i++) {
        final Optional<Bytes> child = childRef(in);
        if (child.isPresent()
            && !leaves(
                resolve(child.get()),
                Bytes.concatenate(prefix, Bytes.of(i)),
                origin,
                bounded && i == first,
                visitor)) {
          return false;
        }
      }
      return true;
    }
    if (items != 2) {
      throw new MerkleTrieException("invalid trie node of " + items + " items");
    }
    final Bytes nodePath = CompactEncoding.decode(in.readBytes());
    if (isLeaf(nodePath)) {
      final Bytes key = Bytes.concatenate(prefix, nodePath.slice(0, nodePath.size() - 1));
      if (key.size() != 64) {
        throw new MerkleTrieException("leaf at depth " + key.size());
      }
      if (bounded && key.compareTo(origin) < 0) {
        return true;
      }
      return visitor.visit(keyOf(key), in.readBytes());
    }
    final Bytes full = Bytes.concatenate(prefix, nodePath);
    boolean childBounded = false;
    if (bounded) {
      final int order = full.compareTo(origin.slice(0, full.size()));
      if (order < 0) {
        return true;
      }
      childBounded = order == 0;
    }
    final Bytes child =
        childRef(in).orElseThrow(() -> new MerkleTrieException("extension without child"));
    return leaves(resolve(child), full, origin, childBounded, visitor);
  }

  /** A hash reference's node from the kept nodes, or an embedded node as it is. */
  private Bytes resolve(final Bytes ref) {
    if (ref.size() != Bytes32.SIZE) {
      return ref;
    }
    return nodes
        .apply(Bytes32.wrap(ref))
        .orElseThrow(() -> new MerkleTrieException("missing trie node " + ref));
  }

  /** Reads a child: an embedded node's RLP, a 32-byte hash, or empty for none. */
  private static Optional<Bytes> childRef(final RLPInput in) {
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
    return Optional.of(ref);
  }

  private static boolean isLeaf(final Bytes path) {
    return !path.isEmpty() && path.get(path.size() - 1) == CompactEncoding.LEAF_TERMINATOR;
  }

  private static Bytes nibbles(final Bytes32 key) {
    final byte[] out = new byte[64];
    for (int i = 0; i < 32; i++) {
      out[2 * i] = (byte) ((key.get(i) & 0xff) >>> 4);
      out[2 * i + 1] = (byte) (key.get(i) & 0x0f);
    }
    return Bytes.wrap(out);
  }

  private static Bytes32 keyOf(final Bytes nibbles) {
    final byte[] out = new byte[32];
    for (int i = 0; i < 32; i++) {
      out[i] = (byte) (nibbles.get(2 * i) << 4 | nibbles.get(2 * i + 1));
    }
    return Bytes32.wrap(out);
  }
}
