package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;

/** The storage of an account to fetch, covered in ranges that may be fetched in chunks. */
final class StorageTask {

  private final Bytes32 accountHash;
  // The root of the storage being fetched: the account's one at first, a fresh one after a refresh
  private Bytes32 storageRoot;
  // Set when the root may be outdated, until refreshRoot sets a fresh one
  private boolean rootStale;
  private final KeyRangeSet covered = new KeyRangeSet();
  private long slots;
  // The root the first range written to the trie was anchored at
  private Bytes32 trieRoot;
  // The root node served with the ranges, written when the whole storage is covered
  private Bytes trieRootNode;
  private boolean trieGivenUp;

  final List<RangeTask> chunks = new ArrayList<>();
  int inFlight;
  boolean refreshing;

  StorageTask(final Bytes32 accountHash, final Bytes32 storageRoot) {
    this.accountHash = accountHash.copy();
    this.storageRoot = storageRoot.copy();
  }

  public Bytes32 accountHash() {
    return accountHash;
  }

  // refreshRoot may swap it meanwhile
  public synchronized Bytes32 storageRoot() {
    return storageRoot;
  }

  public synchronized boolean isRootStale() {
    return rootStale;
  }

  public synchronized void markRootStale() {
    rootStale = true;
  }

  /** Points the task at the freshly fetched root, clearing the staleness. */
  public synchronized void refreshRoot(final Bytes32 root) {
    this.storageRoot = root.copy();
    this.rootStale = false;
  }

  public boolean covers(final Bytes32 slotHash) {
    return covered.contains(slotHash);
  }

  enum CoverResult {
    ALREADY_COVERED,
    ADDED,
    COMPLETED
  }

  /** Adds a covered range and the slots stored in it, unless the range was already covered. */
  public synchronized CoverResult cover(final Bytes32 from, final Bytes32 to, final int slots) {
    // An already enclosed range adds no slots, so a re-served range isn't counted twice.
    if (covered.encloses(from, to)) {
      return CoverResult.ALREADY_COVERED;
    }
    covered.add(from, to);
    this.slots += slots;
    // COMPLETED once the covered ranges span the whole key space.
    return covered.isFull() ? CoverResult.COMPLETED : CoverResult.ADDED;
  }

  public synchronized long slots() {
    return slots;
  }

  /**
   * True while every range seen is anchored at the same root and the trie wasn't given up; a
   * range at another root gives it up.
   */
  public synchronized boolean writesTrieAt(final Bytes32 root) {
    if (trieRoot == null) {
      // The first range fixes the anchor root.
      trieRoot = root.copy();
    } else if (!trieRoot.equals(root)) {
      // Once given up, the trie stays given up for this task.
      trieGivenUp = true;
    }
    return !trieGivenUp;
  }

  public synchronized void trieWritten(final Optional<Bytes> rootNode) {
    if (rootNode.isEmpty()) {
      // A range served without a root node leaves nothing to finish the trie with.
      trieGivenUp = true;
    } else if (trieRootNode == null) {
      // Only the first root node is kept; later ones come from the same anchor root.
      trieRootNode = rootNode.get().copy();
    }
  }

  /** The served root node, if every written range was anchored at the current storage root. */
  public synchronized Optional<Bytes> trieRootNode() {
    // Also empty when a refresh moved the root away from the trie's anchor, or when no range
    // brought a root node.
    return trieGivenUp || rootStale || !storageRoot.equals(trieRoot)
        ? Optional.empty()
        : Optional.ofNullable(trieRootNode);
  }
}
