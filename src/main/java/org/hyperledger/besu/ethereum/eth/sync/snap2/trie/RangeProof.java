/*
 * Checks that a sorted run of 32-byte keys and values, with boundary proof nodes, hashes to an
 * expected trie root. Proof nodes are indexed by their Keccak hash. Walker then descends from the
 * root and sorts each subtree by its position against the origin and the last key. Subtrees lying
 * wholly outside the range are sealed as references. A fresh ascending trie receives the left
 * sealed references, then every key in order, then the right sealed references, and its root must
 * equal the expected one. When a sink is given, the nodes built are buffered and stored only after
 * a match.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.trie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.trie.CompactEncoding;
import org.hyperledger.besu.ethereum.trie.MerkleTrieException;
import org.hyperledger.besu.ethereum.trie.NodeUpdater;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.ethereum.trie.patricia.AscendingCollapsePatriciaTrie;

/** Verifies the range proofs the snap/2 servers send. */
public final class RangeProof {

  private RangeProof() {}

  /**
   * Outcome of a verification. {@code hasMore} if the proof shows trie nodes right of the last
   * key of the range.
   */
  public record Result(boolean valid, boolean hasMore) {

    static final Result INVALID = new Result(false, false);
  }

  /**
   * Runs the same check with a null sink, so the trie is built without handing out nodes.
   */
  public static Result verify(
      final Bytes32 rootHash,
      final Bytes32 origin,
      final List<Bytes32> keys,
      final List<Bytes> values,
      final List<Bytes> proof) {
    return check(rootHash, origin, keys, values, proof, null);
  }

  /**
   * Verifies the proven range and hands the trie nodes built for it to the sink. The nodes are
   * stored only if the whole proof verifies.
   */
  public static Result verify(
      final Bytes32 rootHash,
      final Bytes32 origin,
      final List<Bytes32> keys,
      final List<Bytes> values,
      final List<Bytes> proof,
      final NodeUpdater sink) {
    // The trie emits nodes while it is built, before the root is compared, so they are buffered
    // here and reach the sink only when the result is valid.
    final var handed = new ArrayList<Handed>();
    final var result =
        check(
            rootHash,
            origin,
            keys,
            values,
            proof,
            (location, hash, node) -> handed.add(new Handed(location, hash, node)));
    if (result.valid()) {
      handed.forEach(node -> sink.store(node.location(), node.hash(), node.node()));
    }
    return result;
  }

  private static Result check(
      final Bytes32 rootHash,
      final Bytes32 origin,
      final List<Bytes32> keys,
      final List<Bytes> values,
      final List<Bytes> proof,
      final NodeUpdater sink) {
    // Keys must ascend strictly, and the first key may equal the origin. Mismatched list sizes are
    // rejected before any hashing.
    if (keys.size() != values.size() || !isSortedFrom(origin, keys)) {
      return Result.INVALID;
    }
    // Malformed RLP, missing proof nodes and bad node shapes all throw inside this block and are
    // reported as INVALID rather than propagated.
    try {
      // With no proof, the keys must make up the entire trie, which only makes sense from a zero
      // origin; nothing can lie to the right, so hasMore is false.
      if (proof.isEmpty()) {
        if (!origin.isZero()) {
          return Result.INVALID;
        }
        return computeRoot(keys, values, sink).equals(rootHash)
            ? new Result(true, false)
            : Result.INVALID;
      }
      // Duplicate proof nodes collapse onto the same hash key.
      final var nodes = new HashMap<Bytes32, Bytes>(proof.size() * 2);
      for (final var node : proof) {
        nodes.put(keccak(node), node);
      }
      // With no keys, the right bound is MAX_RANGE. Nothing can then be sealed on the right, and
      // the root only matches if no leaf lies at or past the origin.
      final var last = keys.isEmpty() ? RangeManager.MAX_RANGE : keys.getLast();
      final var walker = new Walker(nodes, origin.toArrayUnsafe(), last.toArrayUnsafe());
      // The root is passed as an RLP hash reference so that resolve looks it up like any child.
      walker.visit(hashRef(rootHash), Bytes.EMPTY);

      // The insertion order matters for the ascending trie. Walker visits children in nibble order
      // 0 to 15, so each sealed list is already ascending, left locations precede every key and
      // right locations follow it.
      final var trie = trie(sink);
      for (final var s : walker.left) {
        trie.insertSealed(s.location(), s.ref());
      }
      for (int i = 0; i < keys.size(); i++) {
        trie.insert(keys.get(i), values.get(i));
      }
      for (final var s : walker.right) {
        trie.insertSealed(s.location(), s.ref());
      }
      // hasMore is true when at least one subtree was sealed to the right of the last key.
      return trie.rootHash().equals(rootHash)
          ? new Result(true, !walker.right.isEmpty())
          : Result.INVALID;
    } catch (RLPException | MerkleTrieException | IllegalArgumentException | IllegalStateException e) {
      return Result.INVALID;
    }
  }

  private static Bytes32 computeRoot(
      final List<Bytes32> keys, final List<Bytes> values, final NodeUpdater sink) {
    final var trie = trie(sink);
    for (int i = 0; i < keys.size(); i++) {
      trie.insert(keys.get(i), values.get(i));
    }
    return trie.rootHash();
  }

  private static AscendingCollapsePatriciaTrie trie(final NodeUpdater sink) {
    return sink == null ? new AscendingCollapsePatriciaTrie() : new AscendingCollapsePatriciaTrie(sink);
  }

  private static Bytes32 keccak(final Bytes node) {
    return Hash.hash(node).getBytes();
  }

  /**
   * RLP of 32 bytes is a 0xa0 prefix byte followed by the bytes, giving 33 bytes, the exact shape
   * isHashRef tests for.
   */
  private static Bytes hashRef(final Bytes32 hash) {
    return RLP.encodeOne(hash);
  }

  private static boolean isHashRef(final Bytes ref) {
    return ref.size() == 33 && ref.get(0) == (byte) 0xa0;
  }

  /**
   * An even index takes the high nibble and an odd index takes the low nibble. For a key byte
   * 0xAB, index 0 gives 0xA and index 1 gives 0xB.
   */
  private static int nibble(final byte[] key, final int index) {
    return (key[index >>> 1] >>> ((index & 1) == 0 ? 4 : 0)) & 0xf;
  }

  /**
   * An empty list counts as sorted. An equal neighbour fails the strict check, so duplicate keys
   * are rejected.
   */
  private static boolean isSortedFrom(final Bytes32 origin, final List<Bytes32> keys) {
    Bytes32 previous = null;
    for (final var key : keys) {
      if (previous == null ? key.compareTo(origin) < 0 : key.compareTo(previous) <= 0) {
        return false;
      }
      previous = key;
    }
    return true;
  }

  /** A node off the proven leaf paths: location and reference. */
  private record Sealed(Bytes location, Bytes ref) {}

  /** A trie node held back until the proof verifies: location, hash and RLP. */
  private record Handed(Bytes location, Bytes32 hash, Bytes node) {}

  private enum Relation {
    LEFT,
    RIGHT,
    INSIDE,
    OVERLAP
  }

  /**
   * Locations are Bytes holding one nibble per byte, so 64 is a full key path.
   */
  private static final class Walker {
    private final Map<Bytes32, Bytes> nodes;
    private final byte[] origin;
    private final byte[] rightBound;
    private final List<Sealed> left = new ArrayList<>();
    private final List<Sealed> right = new ArrayList<>();

    private Walker(
        final Map<Bytes32, Bytes> nodes, final byte[] origin, final byte[] rightBound) {
      this.nodes = nodes;
      this.origin = origin;
      this.rightBound = rightBound;
    }

    /**
     * A node of 17 items is a branch and a node of 2 items is a leaf or an extension; any other
     * count throws.
     */
    private void visit(final Bytes ref, final Bytes location) {
      final var rlp = resolve(ref);
      final var in = RLP.input(rlp);
      final int items = in.enterList();
      if (items == 17) {
        if (location.size() >= 64) {
          throw new IllegalArgumentException("branch at the wrong depth");
        }
        for (int i = 0; i < 16; i++) {
          final var child = readRef(in);
          if (child != null) {
            final var childLocation = Bytes.concatenate(location, Bytes.of(i));
            // Each present child is classified by its own location, and descend is true so that
            // children overlapping a bound are visited in turn.
            dispatch(child, childLocation, relation(childLocation), true);
          }
        }
        // The seventeenth item must be empty, since every key ends in a leaf at depth 64.
        if (!in.readBytes().isEmpty()) {
          throw new IllegalArgumentException("branch value in a 32-byte key trie");
        }
      } else if (items == 2) {
        final var path = CompactEncoding.decode(in.readBytes());
        // A trailing nibble of 16 in the decoded path marks a leaf; it is dropped before building
        // the full path.
        final boolean leaf = path.size() > 0 && path.get(path.size() - 1) == 16;
        final var full =
            Bytes.concatenate(location, leaf ? path.slice(0, path.size() - 1) : path);
        if (leaf) {
          if (full.size() != 64) {
            throw new IllegalArgumentException("leaf at the wrong depth");
          }
          in.readBytes();
          final var relation = relation(full);
          // A leaf's full path equals the origin or the last key only when it is OVERLAP. It is
          // then treated as INSIDE and dropped, because the keys list inserts it again.
          dispatch(ref, location, relation == Relation.OVERLAP ? Relation.INSIDE : relation, false);
        } else {
          if (path.isEmpty() || full.size() >= 64) {
            throw new IllegalArgumentException("invalid extension");
          }
          // An extension whose path is a prefix of a bound is followed into its child at the
          // extended location. Otherwise the whole extension is sealed at its parent location.
          final var relation = relation(full);
          if (relation == Relation.OVERLAP) {
            final var child = readRef(in);
            if (child == null) {
              throw new IllegalArgumentException("extension without child");
            }
            visit(child, full);
          } else {
            dispatch(ref, location, relation, false);
          }
        }
      } else {
        throw new IllegalArgumentException("invalid node");
      }
    }

    private void dispatch(
        final Bytes ref, final Bytes location, final Relation relation, final boolean descend) {
      switch (relation) {
        case LEFT -> left.add(new Sealed(location, ref));
        case RIGHT -> right.add(new Sealed(location, ref));
        case INSIDE -> {}
        case OVERLAP -> {
          if (!descend) {
            throw new IllegalStateException("unexpected overlap");
          }
          visit(ref, location);
        }
      }
    }

    /**
     * A reference that is not a hash reference is the embedded node's own RLP and is returned as
     * is.
     */
    private Bytes resolve(final Bytes ref) {
      if (!isHashRef(ref)) {
        return ref;
      }
      final var node = nodes.get(Bytes32.wrap(ref.slice(1)));
      if (node == null) {
        throw new IllegalArgumentException("missing proof node");
      }
      return node;
    }

    /**
     * Location is compared as a prefix of each bound. With origin 0x3A.. and last key 0x8C..,
     * location [2] is LEFT, [9] is RIGHT, [5] is INSIDE and [3] is OVERLAP.
     */
    private Relation relation(final Bytes location) {
      final int toOrigin = compare(location, origin);
      if (toOrigin < 0) {
        return Relation.LEFT;
      }
      final int toRight = compare(location, rightBound);
      if (toRight > 0) {
        return Relation.RIGHT;
      }
      return toOrigin > 0 && toRight < 0 ? Relation.INSIDE : Relation.OVERLAP;
    }

    /**
     * Only as many nibbles as the location holds are compared, so a location that is a prefix of
     * the key gives 0.
     */
    private static int compare(final Bytes location, final byte[] key) {
      for (int i = 0; i < location.size(); i++) {
        final int diff = (location.get(i) & 0xf) - nibble(key, i);
        if (diff != 0) {
          return diff;
        }
      }
      return 0;
    }

    /**
     * A nested list is an embedded child and is returned as raw RLP. An empty string means no
     * child, and 32 bytes are rewrapped as a hash reference so that resolve can find them.
     */
    private static Bytes readRef(final RLPInput in) {
      if (in.nextIsList()) {
        return in.readAsRlp().raw();
      }
      final var value = in.readBytes();
      if (value.isEmpty()) {
        return null;
      }
      if (value.size() != Bytes32.SIZE) {
        throw new IllegalArgumentException("invalid child reference");
      }
      return hashRef(Bytes32.wrap(value));
    }
  }
}
