/*
 * Checks two trie builders against each other. AscendingCollapsePatriciaTrie takes keys only in
 * strictly ascending order. StoredMerklePatriciaTrie loads nodes by location through a lookup and
 * writes them on commit. Both emit nodes through a NodeUpdater, and collect records each node by
 * location after checking its hash. Tests can therefore compare the full node maps as well as the
 * roots, and can reopen a stored trie from nodes that an earlier build wrote.
 */
package org.hyperledger.besu.ethereum.trie.patricia;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.MerkleTrieException;
import org.hyperledger.besu.ethereum.trie.NodeUpdater;
import org.junit.jupiter.api.Test;

class PatriciaTrieTest {

  @Test
  void emptyTrieHasTheEmptyRootAndNoNodes() {
    final Map<Bytes, Bytes> nodes = new HashMap<>();
    // The trie's empty-root constant must equal the datatypes' empty trie hash.
    assertThat(MerkleTrie.EMPTY_TRIE_NODE_HASH).isEqualTo(Hash.EMPTY_TRIE_HASH.getBytes());
    assertThat(new AscendingCollapsePatriciaTrie(collect(nodes)).rootHash())
        .isEqualTo(MerkleTrie.EMPTY_TRIE_NODE_HASH);
    final var stored = stored(MerkleTrie.EMPTY_TRIE_NODE_HASH, nodes);
    stored.commit(collect(nodes));
    assertThat(stored.getRootHash()).isEqualTo(MerkleTrie.EMPTY_TRIE_NODE_HASH);
    // Committing an empty trie writes no node, so the empty root needs nothing stored.
    assertThat(nodes).isEmpty();
  }

  @Test
  void knownRootOfTwoKeys() {
    // Two leaves embedded in a branch root.
    final var trie =
        new StoredMerklePatriciaTrie<Bytes, Bytes>(
            (location, hash) -> Optional.empty(),
            MerkleTrie.EMPTY_TRIE_NODE_HASH,
            Function.identity(),
            Function.identity());
    // The lookup always answers empty, which works only because the trie starts empty and never
    // has to load a node.
    trie.put(Bytes.fromHexString("0x0045"), Bytes.fromHexString("0x0123456789"));
    trie.put(Bytes.fromHexString("0x4500"), Bytes.fromHexString("0x9876543210"));
    assertThat(trie.getRootHash())
        .isEqualTo(
            Bytes32.fromHexString(
                "0x285505fcabe84badc8aa310e2aae17eddc7d120aabec8a476902c8184b3a3503"));
  }

  @Test
  void bothTriesGiveTheSameRootAndNodes() {
    // A fixed seed keeps the random entries the same from run to run.
    final TreeMap<Bytes32, Bytes> entries = entries(new Random(7), 300);
    final Map<Bytes, Bytes> built = new HashMap<>();
    final Bytes32 root = ascending(entries, collect(built));

    final Map<Bytes, Bytes> committed = new HashMap<>();
    final var stored = stored(MerkleTrie.EMPTY_TRIE_NODE_HASH, committed);
    // Reverse order, so the stored trie does not just follow the ascending build.
    entries.descendingMap().forEach(stored::put);
    // Commit sends every node into committed, so the map equality below shows both builders
    // produce the same nodes at the same locations.
    stored.commit(collect(committed));
    assertThat(stored.getRootHash()).isEqualTo(root);
    assertThat(committed).isEqualTo(built);
  }

  @Test
  void storedTrieUpdatedFromItsNodesMatchesAFreshBuild() {
    final Random random = new Random(11);
    final TreeMap<Bytes32, Bytes> entries = entries(random, 200);
    final Map<Bytes, Bytes> nodes = new HashMap<>();
    final Bytes32 root = ascending(entries, collect(nodes));

    // Opened from the ascending build's root and node map, this trie must load through the lookup
    // every node it touches.
    final var stored = stored(root, nodes);
    int i = 0;
    // The keys are copied to an array so that entries can be modified inside the loop.
    for (final Bytes32 key : entries.keySet().toArray(Bytes32[]::new)) {
      // i++ % 3 == 0 picks positions 0, 3, 6 and so on, so about a third of the keys are removed.
      if (i++ % 3 == 0) {
        stored.remove(key);
        entries.remove(key);
      }
    }
    final Bytes32 added = Bytes32.random(random);
    stored.put(added, Bytes.of(1));
    entries.put(added, Bytes.of(1));
    // Removing an absent key changes nothing.
    stored.remove(Bytes32.ZERO);
    // Commit adds to the same map and keeps the old nodes, so the reopen below can reach any node
    // under the new root.
    stored.commit(collect(nodes));

    // The expected root comes from a fresh ascending build of the updated entries, with a sink
    // that drops the nodes.
    assertThat(stored.getRootHash()).isEqualTo(ascending(entries, (l, h, v) -> {}));
    // The committed nodes are enough to open the new root and empty it.
    final var reopened = stored(stored.getRootHash(), nodes);
    // Removing every remaining key must bring the reopened trie back to the empty root.
    entries.keySet().forEach(reopened::remove);
    assertThat(reopened.getRootHash()).isEqualTo(MerkleTrie.EMPTY_TRIE_NODE_HASH);
  }

  @Test
  void nodesOf32BytesAreReferencedByHashAndShorterOnesEmbedded() {
    // Two keys differing in the last nibble: leaves [0x20, value] at depth 64.
    final Bytes32 low = Bytes32.fromHexString("0x10");
    final Bytes32 high = Bytes32.fromHexString("0x11");
    // The keys differ only in the 64th nibble, so each leaf sits at its full nibble path, and
    // low's leaf is stored under this location.
    final Bytes location = TrieNodes.nibbles(low);
    // Trace: a leaf is the path byte 0x20 plus the value with a one-byte header. With 29 bytes
    // that is a 31-byte payload, 32 bytes with the list header, so it is hashed and stored. With
    // 28 bytes it is 31 bytes, so it is embedded in its parent and not stored.
    for (final int valueSize : new int[] {29, 28}) {
      final Map<Bytes, Bytes> nodes = new HashMap<>();
      final var trie = new AscendingCollapsePatriciaTrie(collect(nodes));
      trie.insert(low, Bytes.random(valueSize));
      trie.insert(high, Bytes.random(valueSize));
      // rootHash forces the nodes out through the sink; its value is not needed here.
      trie.rootHash();
      assertThat(nodes.containsKey(location)).isEqualTo(valueSize == 29);
    }
  }

  @Test
  void missingNodeIsAMerkleTrieException() {
    // Nothing is stored under this random root, so the first put must fail when it tries to load
    // the root.
    final var stored = stored(Bytes32.random(new Random(3)), new HashMap<>());
    assertThatThrownBy(() -> stored.put(Bytes32.ZERO, Bytes.of(1)))
        .isInstanceOf(MerkleTrieException.class);
  }

  @Test
  void subtreesBuiltApartGiveTheSameRootAndNodes() {
    final Random random = new Random(5);
    // Many partitions; a single partition, whose prefix goes into an extension above its top
    // branch; a single key, whose leaf takes the whole path.
    final TreeMap<Bytes32, Bytes> many = entries(random, 300);
    final TreeMap<Bytes32, Bytes> single = new TreeMap<>();
    // Every key gets the first byte 0x3a, so only one of the 256 partitions below receives
    // entries.
    entries(random, 20).forEach((key, value) -> single.put(withFirstByte(key, 0x3a), value));
    final TreeMap<Bytes32, Bytes> one = new TreeMap<>(Map.of(Bytes32.random(random), Bytes.of(3)));

    for (final TreeMap<Bytes32, Bytes> entries : List.of(many, single, one)) {
      final Map<Bytes, Bytes> expected = new HashMap<>();
      final Bytes32 root = ascending(entries, collect(expected));

      final Map<Bytes, Bytes> actual = new HashMap<>();
      final var top = new AscendingCollapsePatriciaTrie(collect(actual));
      // One builder per possible first byte, visited from 0 to 255. Each builder takes only its
      // own keys, and an empty one is skipped.
      for (int prefix = 0; prefix < 256; prefix++) {
        // Subtree nodes go into the same map as the top trie's nodes, so actual can be compared
        // with the whole build's nodes.
        final var builder = top.subtreeBuilder(collect(actual));
        final int p = prefix;
        entries.forEach(
            (key, value) -> {
              // & 0xff turns the signed byte into the 0..255 range of prefix.
              if ((key.get(0) & 0xff) == p) {
                builder.insert(key, value);
              }
            });
        if (!builder.isEmpty()) {
          top.insert(builder.build());
        }
      }
      // Root and nodes must match the single ascending build for many partitions, for one
      // partition and for one key.
      assertThat(top.rootHash()).isEqualTo(root);
      assertThat(actual).isEqualTo(expected);
    }
  }

  @Test
  void ascendingTrieRefusesKeysOutOfOrder() {
    final var trie = new AscendingCollapsePatriciaTrie();
    trie.insert(Bytes32.fromHexString("0x02"), Bytes.of(1));
    // A smaller key after a larger one is refused, and so is a repeat of the same key, so
    // insertion must be strictly ascending.
    assertThatThrownBy(() -> trie.insert(Bytes32.fromHexString("0x01"), Bytes.of(1)))
        .isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> trie.insert(Bytes32.fromHexString("0x02"), Bytes.of(1)))
        .isInstanceOf(IllegalArgumentException.class);
  }

  /** Random keys, plus pairs differing only in the last nibble with tiny values (embedded nodes). */
  static TreeMap<Bytes32, Bytes> entries(final Random random, final int count) {
    final TreeMap<Bytes32, Bytes> entries = new TreeMap<>();
    // The map may end one entry over count, when a twin is added at count minus one.
    while (entries.size() < count) {
      final Bytes32 key = Bytes32.random(random);
      // Random values take 1 to 40 bytes, so some nodes are embedded and some are referenced by
      // hash.
      entries.put(key, Bytes.random(1 + random.nextInt(40), random));
      if (random.nextInt(10) == 0) {
        final byte[] twin = key.toArray();
        // Flipping the lowest bit of the last byte makes a key that differs only in the final
        // nibble.
        twin[31] ^= 0x01;
        // Both twins get one-byte values, which keeps their leaves small enough to embed in the
        // branch above them.
        entries.put(key, Bytes.of(1));
        entries.put(Bytes32.wrap(twin), Bytes.of(2));
      }
    }
    return entries;
  }

  /**
   * Relies on the TreeMap handing keys to insert in the ascending order the trie requires.
   */
  static Bytes32 ascending(final TreeMap<Bytes32, Bytes> entries, final NodeUpdater sink) {
    final var trie = new AscendingCollapsePatriciaTrie(sink);
    entries.forEach(trie::insert);
    return trie.rootHash();
  }

  private static StoredMerklePatriciaTrie<Bytes32, Bytes> stored(
      final Bytes32 root, final Map<Bytes, Bytes> nodes) {
    // The lookup finds nodes by location alone and ignores the hash; an absent location gives an
    // empty Optional.
    return new StoredMerklePatriciaTrie<>(
        (location, hash) -> Optional.ofNullable(nodes.get(location)),
        root,
        Function.identity(),
        Function.identity());
  }

  private static NodeUpdater collect(final Map<Bytes, Bytes> nodes) {
    return (location, hash, value) -> {
      // Each emitted node must hash to the hash it comes with, so a mismatch fails at the moment
      // the node is written.
      assertThat(Hash.hash(value).getBytes()).isEqualTo(hash);
      nodes.put(location, value);
    };
  }

  /**
   * Works on a copy of the key's bytes and wraps that copy as the new key.
   */
  private static Bytes32 withFirstByte(final Bytes32 key, final int first) {
    final byte[] bytes = key.toArray();
    bytes[0] = (byte) first;
    return Bytes32.wrap(bytes);
  }
}
