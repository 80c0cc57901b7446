/*
 * Checks RangeProof.verify against one fixed trie of 101 sorted random keys. Every node of the
 * trie is recorded by nibble location during build. A proof for a range is then assembled by
 * picking the recorded nodes whose locations lie on the path to either bound. The tests cover
 * ranges that verify, including ones cutting between two leaves small enough to be embedded in
 * their parent. Other ranges must fail: an empty range that still has keys after it, altered
 * values, a dropped key, swapped order, and a proof from a different trie.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.trie;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.ethereum.trie.patricia.AscendingCollapsePatriciaTrie;
import org.junit.jupiter.api.Test;

class RangeProofTest {

  private final List<Bytes32> keys = new ArrayList<>();
  private final List<Bytes> values = new ArrayList<>();
  /**
   * Node RLP keyed by nibble location, one nibble per byte, as handed out by the trie while it is
   * built; the empty location holds the root.
   */
  private final Map<Bytes, Bytes> nodes = new HashMap<>();
  private final Bytes32 root;
  // Index of the first of two keys whose leaves are embedded in their parent.
  private final int pair;

  RangeProofTest() {
    // A fixed seed makes the keys, values and therefore the root the same on every run.
    final Random random = new Random(3);
    while (keys.size() < 100) {
      keys.add(Bytes32.random(random));
    }
    // Two keys differing in the last nibble, with tiny values, give embedded nodes.
    final Bytes32 first = keys.get(70);
    // Flipping the lowest bit of the last byte changes only the last nibble, so the twin shares
    // its whole path with key 70 but for the final step.
    final byte[] twin = first.toArray();
    twin[31] ^= 1;
    keys.add(Bytes32.wrap(twin));
    // Sorting comes after the twin is added, so key 70 and its twin end up at adjacent indices and
    // pair is the lower of the two.
    keys.sort(null);
    pair = Math.min(keys.indexOf(first), keys.indexOf(Bytes32.wrap(twin)));
    // Values of 1 to 3 random bytes keep leaves small; the same generator continues after the
    // keys, so values are reproducible too.
    keys.forEach(key -> values.add(Bytes.random(1 + random.nextInt(3), random)));
    root = build(values, nodes);
  }

  @Test
  void acceptsARangeWithItsProof() {
    // The origin lies just past key 19, so the range covers keys 20 through 40 (subList 20 to 41,
    // 21 keys) and the proof runs to that origin and to key 40.
    final Bytes32 origin = RangeManager.incrementBytes32(keys.get(19)).orElseThrow();
    final Map<Bytes, Bytes> handed = new HashMap<>();
    final var result =
        RangeProof.verify(
            root,
            origin,
            keys.subList(20, 41),
            values.subList(20, 41),
            proof(origin, keys.get(40)),
            (location, hash, node) -> handed.put(location, node));
    assertThat(result).isEqualTo(new RangeProof.Result(true, true));
    // Every node handed on is the full trie's node at that location, the root among them.
    assertThat(nodes).containsAllEntriesOf(handed).containsKey(Bytes.EMPTY);

    final int size = keys.size();
    // A range running to the last key gives false for the second flag, whereas ranges with keys
    // left over to their right give true.
    assertThat(check(origin, 20, size, keys.getLast())).isEqualTo(new RangeProof.Result(true, false));
    // Ranges that cut between the embedded leaves, sealing one of them.
    assertThat(check(keys.get(pair + 1), pair + 1, pair + 5, keys.get(pair + 4)))
        .isEqualTo(new RangeProof.Result(true, true));
    // Ends at the first twin, index pair, so the second twin lies just right of the range.
    assertThat(check(keys.get(pair - 4), pair - 4, pair + 1, keys.get(pair)))
        .isEqualTo(new RangeProof.Result(true, true));
    // The whole trie needs no proof.
    assertThat(RangeProof.verify(root, Bytes32.ZERO, keys, values, List.of()))
        .isEqualTo(new RangeProof.Result(true, false));
  }

  @Test
  void acceptsAnEmptyRangeOnlyPastTheLastKey() {
    // An origin one above the last key with no keys and no proof nodes beyond the two paths is
    // accepted; the same empty range starting after key 50 is refused because keys exist past that
    // origin.
    final Bytes32 pastLast = RangeManager.incrementBytes32(keys.getLast()).orElseThrow();
    assertThat(check(pastLast, 0, 0, RangeManager.MAX_RANGE).valid()).isTrue();
    final Bytes32 inside = RangeManager.incrementBytes32(keys.get(50)).orElseThrow();
    assertThat(check(inside, 0, 0, RangeManager.MAX_RANGE).valid()).isFalse();
  }

  @Test
  void refusesATamperedValueOrAMissingKey() {
    final List<Bytes> tampered = new ArrayList<>(values);
    // Index 30 lies inside the range 20 to 40, so the altered four-byte value changes a leaf the
    // verifier must rebuild.
    tampered.set(30, Bytes.of(0x42, 0x42, 0x42, 0x42));
    final Bytes32 origin = keys.get(20);
    final List<Bytes> proof = proof(origin, keys.get(40));
    assertThat(RangeProof.verify(root, origin, keys.subList(20, 41), tampered.subList(20, 41), proof))
        .isEqualTo(RangeProof.Result.INVALID);

    final List<Bytes32> fewerKeys = new ArrayList<>(keys.subList(20, 41));
    final List<Bytes> fewerValues = new ArrayList<>(values.subList(20, 41));
    // Index 10 of the sublist is key 30, leaving a gap inside the range.
    fewerKeys.remove(10);
    fewerValues.remove(10);
    assertThat(RangeProof.verify(root, origin, fewerKeys, fewerValues, proof).valid()).isFalse();
  }

  @Test
  void refusesKeysOutOfOrderOrAProofOfAnotherRoot() {
    final Bytes32 origin = keys.get(20);
    final List<Bytes32> swapped = new ArrayList<>(keys.subList(20, 41));
    final List<Bytes> swappedValues = new ArrayList<>(values.subList(20, 41));
    // Keys 23 and 24 swap places together with their values, so only the order is wrong.
    swapped.set(3, keys.get(24));
    swapped.set(4, keys.get(23));
    swappedValues.set(3, values.get(24));
    swappedValues.set(4, values.get(23));
    assertThat(
            RangeProof.verify(root, origin, swapped, swappedValues, proof(origin, keys.get(40)))
                .valid())
        .isFalse();

    // Another trie, with the same keys in the range and a value changed right of it.
    final List<Bytes> otherValues = new ArrayList<>(values);
    // Index 90 lies outside the range, so the keys and values passed in are still right, and only
    // the proof nodes differ from those of the real root.
    otherValues.set(90, Bytes.of(0x42, 0x42, 0x42, 0x42));
    final Map<Bytes, Bytes> otherNodes = new HashMap<>();
    build(otherValues, otherNodes);
    final List<Bytes> otherProof = proof(otherNodes, origin, keys.get(40));
    assertThat(
            RangeProof.verify(
                    root, origin, keys.subList(20, 41), values.subList(20, 41), otherProof)
                .valid())
        .isFalse();
  }

  /**
   * Verifies keys and values from index from up to, but not including, to, with a proof built for
   * the given origin and right bound.
   */
  private RangeProof.Result check(
      final Bytes32 origin, final int from, final int to, final Bytes32 right) {
    return RangeProof.verify(
        root, origin, keys.subList(from, to), values.subList(from, to), proof(origin, right));
  }

  /**
   * Inserts every key in sorted order with the given values and records each emitted node by
   * location in the sink, ignoring the node hash; returns the root hash.
   */
  private Bytes32 build(final List<Bytes> trieValues, final Map<Bytes, Bytes> sink) {
    final var trie =
        new AscendingCollapsePatriciaTrie((location, hash, node) -> sink.put(location, node));
    for (int i = 0; i < keys.size(); i++) {
      trie.insert(keys.get(i), trieValues.get(i));
    }
    return trie.rootHash();
  }

  private List<Bytes> proof(final Bytes32 left, final Bytes32 right) {
    return proof(nodes, left, right);
  }

  /** The hashed nodes on the paths to the two bounds. */
  private static List<Bytes> proof(
      final Map<Bytes, Bytes> trieNodes, final Bytes32 left, final Bytes32 right) {
    // Nodes are added in HashMap iteration order, not in path order; the root at the empty
    // location is always included, since an empty location is a prefix of any key.
    final List<Bytes> proof = new ArrayList<>();
    trieNodes.forEach(
        (location, node) -> {
          if (isPathPrefix(location, left) || isPathPrefix(location, right)) {
            proof.add(node);
          }
        });
    return proof;
  }

  /**
   * Compares the location nibble by nibble with the key: even positions take the high nibble of
   * byte i/2 and odd ones the low nibble. For example, a key starting with byte 0xa3 matches
   * location [0xa, 0x3].
   */
  private static boolean isPathPrefix(final Bytes location, final Bytes32 key) {
    for (int i = 0; i < location.size(); i++) {
      final int nibble = (key.get(i / 2) >> (i % 2 == 0 ? 4 : 0)) & 0xf;
      if (location.get(i) != nibble) {
        return false;
      }
    }
    return true;
  }
}
