package org.hyperledger.besu.ethereum.trie.patricia;

import java.util.Optional;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.trie.CompactEncoding;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.MerkleTrieException;
import org.hyperledger.besu.ethereum.trie.NodeLoader;
import org.hyperledger.besu.ethereum.trie.NodeUpdater;

/**
 * A Merkle Patricia trie over stored nodes, loaded by location and hash as lookups and changes
 * reach them. No key may be a prefix of another, so branches hold no value.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public final class StoredMerklePatriciaTrie<K extends Bytes, V> {

  private final NodeLoader loader;
  private final Function<V, Bytes> valueSerializer;
  private final Function<Bytes, V> valueDeserializer;
  // Empty for the empty trie.
  private Node root;

  /**
   * Opens the trie of a root.
   *
   * @param loader finds stored nodes by location and hash
   * @param rootHash the root hash; the empty trie hash opens an empty trie
   * @param valueSerializer turns a value into the leaf's value bytes
   * @param valueDeserializer the reverse, for {@link #get}
   */
  public StoredMerklePatriciaTrie(
      final NodeLoader loader,
      final Bytes32 rootHash,
      final Function<V, Bytes> valueSerializer,
      final Function<Bytes, V> valueDeserializer) {
    this.loader = loader;
    this.valueSerializer = valueSerializer;
    this.valueDeserializer = valueDeserializer;
    this.root = rootHash.equals(MerkleTrie.EMPTY_TRIE_NODE_HASH) ? null : new Unloaded(rootHash);
  }

  /**
   * Looks up a key, loading only the nodes on its path.
   *
   * @param key the key
   * @return the value, or empty if the trie does not hold the key
   * @throws MerkleTrieException if a node on the key's path is missing or invalid
   */
  public Optional<V> get(final K key) {
    Node node = root;
    Bytes location = Bytes.EMPTY;
    Bytes path = TrieNodes.nibbles(key);
    while (node != null) {
      switch (load(node, location)) {
        case Leaf leaf -> {
          return leaf.path().equals(path)
              ? Optional.of(valueDeserializer.apply(leaf.value()))
              : Optional.empty();
        }
        case Extension ext -> {
          if (TrieNodes.commonPrefix(ext.path(), path) != ext.path().size()) {
            return Optional.empty();
          }
          location = concat(location, ext.path());
          path = path.slice(ext.path().size());
          node = ext.child();
        }
        case Branch branch -> {
          if (path.isEmpty()) {
            throw new MerkleTrieException("trie node deeper than the key at " + location);
          }
          location = concat(location, path.get(0));
          node = branch.children()[path.get(0)];
          path = path.slice(1);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Sets the value of a key.
   *
   * @param key the key
   * @param value the value
   * @throws MerkleTrieException if a node on the key's path is missing or invalid
   */
  public void put(final K key, final V value) {
    root = put(root, Bytes.EMPTY, TrieNodes.nibbles(key), valueSerializer.apply(value));
  }

  /**
   * Deletes a key, if present, and collapses the nodes left with a single child.
   *
   * @param key the key
   * @throws MerkleTrieException if a node on the key's path is missing or invalid
   */
  public void remove(final K key) {
    root = remove(root, Bytes.EMPTY, TrieNodes.nibbles(key));
  }

  /**
   * Hands each new or changed node referenced by hash to the updater, children first, and the
   * root at the empty location last. An empty or unchanged trie hands nothing.
   *
   * @param updater receives the nodes; what it throws propagates
   */
  public void commit(final NodeUpdater updater) {
    if (root instanceof Loaded loaded) {
      final Bytes rlp = encode(loaded, Bytes.EMPTY, updater);
      updater.store(Bytes.EMPTY, TrieNodes.keccak(rlp), rlp);
    }
  }

  /**
   * Returns the root hash.
   *
   * @return keccak-256 of the root node, or the empty trie hash
   */
  public Bytes32 getRootHash() {
    return switch (root) {
      case null -> MerkleTrie.EMPTY_TRIE_NODE_HASH;
      case Unloaded unloaded -> unloaded.hash();
      case Loaded loaded -> TrieNodes.keccak(encode(loaded, Bytes.EMPTY, (l, h, v) -> {}));
    };
  }

  private Node put(final Node stored, final Bytes location, final Bytes path, final Bytes value) {
    if (stored == null) {
      return new Leaf(path, value, true);
    }
    return switch (load(stored, location)) {
      case Leaf leaf -> {
        if (leaf.path().equals(path)) {
          yield leaf.value().equals(value) ? stored : new Leaf(path, value, true);
        }
        final int common = TrieNodes.commonPrefix(leaf.path(), path);
        final Node[] children = new Node[16];
        children[leaf.path().get(common)] =
            new Leaf(leaf.path().slice(common + 1), leaf.value(), true);
        children[path.get(common)] = new Leaf(path.slice(common + 1), value, true);
        yield withPrefix(path.slice(0, common), new Branch(children, true));
      }
      case Extension ext -> {
        final Bytes extPath = ext.path();
        final int common = TrieNodes.commonPrefix(extPath, path);
        if (common == extPath.size()) {
          final Node child =
              put(ext.child(), concat(location, extPath), path.slice(common), value);
          yield child == ext.child() ? stored : new Extension(extPath, child, true);
        }
        // The extension splits at the first differing nibble; its child keeps its location.
        final Node[] children = new Node[16];
        children[extPath.get(common)] = withPrefix(extPath.slice(common + 1), ext.child());
        children[path.get(common)] = new Leaf(path.slice(common + 1), value, true);
        yield withPrefix(path.slice(0, common), new Branch(children, true));
      }
      case Branch branch -> {
        final int index = path.get(0);
        final Node child = branch.children()[index];
        final Node updated = put(child, concat(location, index), path.slice(1), value);
        yield updated == child ? stored : branch.with(index, updated);
      }
    };
  }

  private Node remove(final Node stored, final Bytes location, final Bytes path) {
    if (stored == null) {
      return null;
    }
    return switch (load(stored, location)) {
      case Leaf leaf -> leaf.path().equals(path) ? null : stored;
      case Extension ext -> {
        final Bytes extPath = ext.path();
        if (TrieNodes.commonPrefix(extPath, path) != extPath.size()) {
          yield stored;
        }
        final Bytes childLocation = concat(location, extPath);
        final Node child = remove(ext.child(), childLocation, path.slice(extPath.size()));
        yield child == ext.child() ? stored : join(extPath, child, childLocation);
      }
      case Branch branch -> {
        final int index = path.get(0);
        final Node child = branch.children()[index];
        final Node updated = remove(child, concat(location, index), path.slice(1));
        if (updated == child) {
          yield stored;
        }
        final Branch changed = branch.with(index, updated);
        int remaining = -1;
        for (int i = 0; i < 16; i++) {
          if (changed.children()[i] != null) {
            if (remaining >= 0) {
              yield changed;
            }
            remaining = i;
          }
        }
        // A branch left with one child folds into that child, prefixed with its nibble.
        yield remaining < 0
            ? null
            : join(
                Bytes.of(remaining),
                changed.children()[remaining],
                concat(location, remaining));
      }
    };
  }

  /** Puts {@code prefix} above a node at {@code childLocation}, merging paths where possible. */
  private Node join(final Bytes prefix, final Node child, final Bytes childLocation) {
    if (child == null) {
      return null;
    }
    return switch (load(child, childLocation)) {
      case Leaf leaf -> new Leaf(Bytes.concatenate(prefix, leaf.path()), leaf.value(), true);
      case Extension ext ->
          new Extension(Bytes.concatenate(prefix, ext.path()), ext.child(), true);
      case Branch branch -> new Extension(prefix, child, true);
    };
  }

  private static Node withPrefix(final Bytes prefix, final Node node) {
    return prefix.isEmpty() ? node : new Extension(prefix, node, true);
  }

  private Loaded load(final Node node, final Bytes location) {
    return switch (node) {
      case Loaded loaded -> loaded;
      case Unloaded unloaded -> {
        final Bytes rlp =
            loader
                .getNode(location, unloaded.hash())
                .orElseThrow(
                    () ->
                        new MerkleTrieException(
                            "missing trie node " + unloaded.hash() + " at " + location));
        if (!TrieNodes.keccak(rlp).equals(unloaded.hash())) {
          throw new MerkleTrieException("trie node at " + location + " does not match its hash");
        }
        yield decode(rlp);
      }
    };
  }

  private static Loaded decode(final Bytes rlp) {
    final RLPInput in = RLP.input(rlp);
    final int items = in.enterList();
    if (items == 2) {
      final Bytes path = CompactEncoding.decode(in.readBytes());
      if (!path.isEmpty() && path.get(path.size() - 1) == CompactEncoding.LEAF_TERMINATOR) {
        return new Leaf(path.slice(0, path.size() - 1), in.readBytes(), false);
      }
      return new Extension(path, child(in), false);
    }
    if (items == 17) {
      final Node[] children = new Node[16];
      for (int i = 0; i < 16; i++) {
        children[i] = child(in);
      }
      return new Branch(children, false);
    }
    throw new MerkleTrieException("invalid trie node of " + items + " items");
  }

  private static Node child(final RLPInput in) {
    if (in.nextIsList()) {
      return decode(in.readAsRlp().raw());
    }
    final Bytes ref = in.readBytes();
    if (ref.isEmpty()) {
      return null;
    }
    if (ref.size() != Bytes32.SIZE) {
      throw new MerkleTrieException("invalid child reference " + ref);
    }
    return new Unloaded(Bytes32.wrap(ref));
  }

  /** Encodes a node, handing its changed hashed descendants to the updater. */
  private static Bytes encode(final Loaded node, final Bytes location, final NodeUpdater updater) {
    return switch (node) {
      case Leaf leaf -> TrieNodes.leaf(leaf.path(), leaf.value());
      case Extension ext ->
          TrieNodes.extension(
              ext.path(), ref(ext.child(), concat(location, ext.path()), updater));
      case Branch branch -> {
        final Bytes[] refs = new Bytes[16];
        for (int i = 0; i < 16; i++) {
          final Node child = branch.children()[i];
          refs[i] = child == null ? null : ref(child, concat(location, i), updater);
        }
        yield TrieNodes.branch(refs);
      }
    };
  }

  private static Bytes ref(final Node node, final Bytes location, final NodeUpdater updater) {
    return switch (node) {
      case Unloaded unloaded -> TrieNodes.hashRef(unloaded.hash());
      case Loaded loaded -> {
        final Bytes rlp = encode(loaded, location, updater);
        if (!TrieNodes.isHashed(rlp)) {
          yield rlp;
        }
        final Bytes32 hash = TrieNodes.keccak(rlp);
        if (loaded.dirty()) {
          updater.store(location, hash, rlp);
        }
        yield TrieNodes.hashRef(hash);
      }
    };
  }

  private static Bytes concat(final Bytes location, final Bytes path) {
    return Bytes.concatenate(location, path);
  }

  private static Bytes concat(final Bytes location, final int nibble) {
    return Bytes.concatenate(location, Bytes.of(nibble));
  }

  private sealed interface Node permits Unloaded, Loaded {}

  /** A stored node known only by its hash. */
  private record Unloaded(Bytes32 hash) implements Node {}

  /** A node in memory; dirty if it differs from what is stored. */
  private sealed interface Loaded extends Node permits Leaf, Extension, Branch {
    boolean dirty();
  }

  private record Leaf(Bytes path, Bytes value, boolean dirty) implements Loaded {}

  private record Extension(Bytes path, Node child, boolean dirty) implements Loaded {}

  /** The children array holds null for an absent child and is never changed once built. */
  private record Branch(Node[] children, boolean dirty) implements Loaded {

    private Branch with(final int index, final Node child) {
      final Node[] copy = children.clone();
      copy[index] = child;
      return new Branch(copy, true);
    }
  }
}
