package org.hyperledger.besu.ethereum.trie.patricia;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.NodeUpdater;

/**
 * Builds a trie from keys inserted in ascending order, and from sealed subtrees given by their
 * reference. Only the path of the last item stays open: once a later item diverges above a node,
 * the node is encoded, hashed and handed to the sink, and only its reference is kept.
 *
 * <p>The sink receives the nodes referenced by hash, with their locations, and the root at the
 * empty location. A sealed subtree is never handed to it.
 */
public final class AscendingCollapsePatriciaTrie {

  private final NodeUpdater sink;
  // The open branches along the path of the last item, deepest last.
  private final Deque<OpenBranch> open = new ArrayDeque<>();
  // The last item, not yet placed in a branch; null while nothing is inserted.
  private Item last;

  /** A builder that only hashes its nodes. */
  public AscendingCollapsePatriciaTrie() {
    this((location, hash, value) -> {});
  }

  /**
   * A builder handing its nodes to a sink.
   *
   * @param sink receives each node referenced by hash, and the root
   */
  public AscendingCollapsePatriciaTrie(final NodeUpdater sink) {
    this.sink = sink;
  }

  /**
   * Adds a key, above every key and subtree inserted so far.
   *
   * @param key the key
   * @param value the leaf value, as is
   * @throws IllegalArgumentException if the key is not above the previous items
   */
  public void insert(final Bytes32 key, final Bytes value) {
    add(new Item(TrieNodes.nibbles(key), new Leaf(value)));
  }

  /**
   * Adds a subtree built apart, above every item inserted so far.
   *
   * @param subtree the subtree, from {@link SubtreeBuilder#build()}
   */
  public void insert(final Subtree subtree) {
    add(subtree.top);
  }

  /**
   * Adds a subtree known only by its reference, in ascending order with the keys. It must end up
   * as the child of a branch at its location, or as the root if the location is empty.
   *
   * @param location the subtree's nibble path
   * @param ref the subtree's reference: the RLP of its hash, or its own RLP if embedded
   * @throws IllegalArgumentException if the location is not above the previous items
   */
  public void insertSealed(final Bytes location, final Bytes ref) {
    add(new Item(location, new Sealed(ref)));
  }

  /**
   * Starts a builder for a part of the keys, built apart and inserted later as one subtree. The
   * builder hands its nodes to its own sink, all but the top node, which is left to this trie. It
   * shares nothing with this trie.
   *
   * @param sink receives the nodes below the subtree's top
   * @return the builder
   */
  public SubtreeBuilder subtreeBuilder(final NodeUpdater sink) {
    return new SubtreeBuilder(new AscendingCollapsePatriciaTrie(sink));
  }

  /**
   * Finishes the trie, handing the remaining nodes to the sink, the root last at the empty
   * location.
   *
   * @return the root hash; the empty trie hash if nothing was inserted
   * @throws IllegalStateException if a sealed subtree cannot sit where it is
   */
  public Bytes32 rootHash() {
    if (last == null) {
      return MerkleTrie.EMPTY_TRIE_NODE_HASH;
    }
    final Item top = collapse();
    if (top.node() instanceof Sealed sealed) {
      if (!top.path().isEmpty()) {
        throw new IllegalStateException("sealed subtree alone off the root");
      }
      // A sealed root is not handed to the sink: it is not rebuilt here.
      final Bytes ref = sealed.ref();
      return ref.size() == Bytes32.SIZE + 1 && ref.get(0) == (byte) 0xa0
          ? Bytes32.wrap(ref.slice(1))
          : TrieNodes.keccak(ref);
    }
    final Bytes rlp = encode(top, 0);
    final Bytes32 hash = TrieNodes.keccak(rlp);
    sink.store(Bytes.EMPTY, hash, rlp);
    return hash;
  }

  private void add(final Item item) {
    if (last == null) {
      last = item;
      return;
    }
    final Bytes previous = last.path();
    final Bytes path = item.path();
    final int common = TrieNodes.commonPrefix(previous, path);
    // Both must go on past the shared prefix, the new one with a higher nibble.
    if (common == previous.size()
        || common == path.size()
        || path.get(common) <= previous.get(common)) {
      throw new IllegalArgumentException("trie items out of ascending order at " + path);
    }
    // Branches deeper than the divergence are complete; the last item joins the branch there.
    Item current = last;
    while (!open.isEmpty() && open.peekLast().depth() > common) {
      current = close(open.removeLast(), current);
    }
    if (open.isEmpty() || open.peekLast().depth() < common) {
      open.addLast(new OpenBranch(common, new Bytes[16]));
    }
    final OpenBranch branch = open.peekLast();
    branch.children()[current.path().get(common)] = ref(current, common + 1);
    last = item;
  }

  /** Closes every open branch; the result is the top node, not yet encoded. */
  private Item collapse() {
    Item current = last;
    while (!open.isEmpty()) {
      current = close(open.removeLast(), current);
    }
    last = null;
    return current;
  }

  /** Places the last child into a branch and returns the branch as an item at its location. */
  private Item close(final OpenBranch branch, final Item child) {
    branch.children()[child.path().get(branch.depth())] = ref(child, branch.depth() + 1);
    return new Item(child.path().slice(0, branch.depth()), new Branch(branch.children()));
  }

  /** The reference to an item as the child of a branch, its node starting at depth start. */
  private Bytes ref(final Item item, final int start) {
    if (item.node() instanceof Sealed sealed) {
      if (start != item.path().size()) {
        throw new IllegalStateException(
            "sealed subtree at " + item.path() + " needs a branch at depth " + (start - 1));
      }
      return sealed.ref();
    }
    return ref(item.path().slice(0, start), encode(item, start));
  }

  private Bytes ref(final Bytes location, final Bytes rlp) {
    if (!TrieNodes.isHashed(rlp)) {
      return rlp;
    }
    final Bytes32 hash = TrieNodes.keccak(rlp);
    sink.store(location, hash, rlp);
    return TrieNodes.hashRef(hash);
  }

  /** Encodes a leaf or branch item whose node starts at depth start. */
  private Bytes encode(final Item item, final int start) {
    final Bytes path = item.path();
    return switch (item.node()) {
      case Leaf leaf -> TrieNodes.leaf(path.slice(start), leaf.value());
      case Branch branch -> {
        final Bytes rlp = TrieNodes.branch(branch.children());
        // Nibbles between the start and the branch go into an extension above it.
        yield start == path.size()
            ? rlp
            : TrieNodes.extension(path.slice(start), ref(path, rlp));
      }
      case Sealed sealed -> throw new IllegalStateException("sealed subtree encoded");
    };
  }

  /** Builds the subtree of a part of the keys, apart from the trie it is inserted into. */
  public static final class SubtreeBuilder {
    private final AscendingCollapsePatriciaTrie trie;

    private SubtreeBuilder(final AscendingCollapsePatriciaTrie trie) {
      this.trie = trie;
    }

    /**
     * Adds a key, above every key inserted so far.
     *
     * @param key the key
     * @param value the leaf value, as is
     */
    public void insert(final Bytes32 key, final Bytes value) {
      trie.insert(key, value);
    }

    /**
     * Whether no key was inserted.
     *
     * @return true if empty
     */
    public boolean isEmpty() {
      return trie.last == null;
    }

    /**
     * Hands every node below the top to the sink and returns the top, still open.
     *
     * @return the subtree
     * @throws IllegalStateException if the builder is empty
     */
    public Subtree build() {
      if (trie.last == null) {
        throw new IllegalStateException("empty subtree");
      }
      return new Subtree(trie.collapse());
    }
  }

  /** A subtree built apart, its top node left for the trie it is inserted into. */
  public static final class Subtree {
    private final Item top;

    private Subtree(final Item top) {
      this.top = top;
    }
  }

  /** An item at a nibble path: a leaf at its full key, a branch or sealed subtree at its location. */
  private record Item(Bytes path, Node node) {}

  private sealed interface Node permits Leaf, Branch, Sealed {}

  private record Leaf(Bytes value) implements Node {}

  /** A complete branch; the array holds its child references, null for none. */
  private record Branch(Bytes[] children) implements Node {}

  private record Sealed(Bytes ref) implements Node {}

  /** A branch at a depth of the last item's path, still taking children. */
  private record OpenBranch(int depth, Bytes[] children) {}
}
