package org.hyperledger.besu.ethereum.mainnet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.BytesValueRLPOutput;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.CompactEncoding;

/**
 * The roots and hashes a block header commits its body to. The roots of lists are those of Merkle
 * Patricia tries that map RLP(index) to each item's encoding.
 */
public final class BodyValidation {

  private BodyValidation() {}

  /**
   * The transactions root.
   *
   * @param encodedTransactions each transaction's encoding (type || payload for a typed one)
   * @return the root
   */
  public static Hash transactionsRoot(final List<Bytes> encodedTransactions) {
    return indexedTrieRoot(encodedTransactions);
  }

  /**
   * The ommers hash: Keccak-256 of the RLP list of ommer headers.
   *
   * @param ommersRlp the list
   * @return the hash
   */
  public static Hash ommersHash(final Bytes ommersRlp) {
    return Hash.hash(ommersRlp);
  }

  /**
   * The withdrawals root.
   *
   * @param withdrawalsRlp each withdrawal's RLP
   * @return the root
   */
  public static Hash withdrawalsRoot(final List<Bytes> withdrawalsRlp) {
    return indexedTrieRoot(withdrawalsRlp);
  }

  /**
   * The receipts root.
   *
   * @param encodedReceipts each receipt as the receipts trie holds it
   * @return the root
   */
  public static Hash receiptsRoot(final List<Bytes> encodedReceipts) {
    return indexedTrieRoot(encodedReceipts);
  }

  /**
   * The block access list hash: Keccak-256 of the list's RLP.
   *
   * @param rawBalRlp the list's RLP
   * @return the hash
   */
  public static Hash balHash(final Bytes rawBalRlp) {
    return Hash.hash(rawBalRlp);
  }

  private record Entry(byte[] path, Bytes value) {}

  /** The root of the trie mapping RLP(i) to {@code values.get(i)}. */
  private static Hash indexedTrieRoot(final List<Bytes> values) {
    if (values.isEmpty()) {
      return Hash.EMPTY_TRIE_HASH;
    }
    final List<Entry> entries = new ArrayList<>(values.size());
    for (int i = 0; i < values.size(); i++) {
      final int index = i;
      entries.add(new Entry(nibbles(RLP.encode(out -> out.writeIntScalar(index))), values.get(i)));
    }
    entries.sort((a, b) -> Arrays.compare(a.path(), b.path()));
    return Hash.hash(node(entries, 0));
  }

  /** Encodes the node holding the entries, all sharing their first {@code depth} nibbles. */
  private static Bytes node(final List<Entry> entries, final int depth) {
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    final byte[] first = entries.getFirst().path();
    if (entries.size() == 1) {
      out.writeBytes(hexPrefix(first, depth, first.length, true));
      out.writeBytes(entries.getFirst().value());
      out.endList();
      return out.encoded();
    }
    // Sorted, so the prefix shared by the first and last paths is shared by all.
    final byte[] last = entries.getLast().path();
    int shared = depth;
    while (shared < first.length && shared < last.length && first[shared] == last[shared]) {
      shared++;
    }
    if (shared > depth) {
      out.writeBytes(hexPrefix(first, depth, shared, false));
      writeReference(out, node(entries, shared));
      out.endList();
      return out.encoded();
    }
    int from = 0;
    Bytes value = Bytes.EMPTY;
    if (first.length == depth) {
      value = entries.getFirst().value();
      from = 1;
    }
    for (int nibble = 0; nibble < 16; nibble++) {
      int to = from;
      while (to < entries.size() && entries.get(to).path()[depth] == nibble) {
        to++;
      }
      if (to == from) {
        out.writeBytes(Bytes.EMPTY);
      } else {
        writeReference(out, node(entries.subList(from, to), depth + 1));
      }
      from = to;
    }
    out.writeBytes(value);
    out.endList();
    return out.encoded();
  }

  /** A child under 32 bytes is embedded, a larger one is referenced by its hash. */
  private static void writeReference(final BytesValueRLPOutput out, final Bytes node) {
    if (node.size() < 32) {
      out.writeRaw(node);
    } else {
      out.writeBytes(Hash.hash(node).getBytes());
    }
  }

  /** The hex-prefix encoding of {@code path[from, to)}, flagged as a leaf or an extension. */
  private static Bytes hexPrefix(
      final byte[] path, final int from, final int to, final boolean leaf) {
    final Bytes nibbles = from == to ? Bytes.EMPTY : Bytes.wrap(path, from, to - from);
    return CompactEncoding.encode(
        leaf ? Bytes.concatenate(nibbles, Bytes.of(CompactEncoding.LEAF_TERMINATOR)) : nibbles);
  }

  private static byte[] nibbles(final Bytes key) {
    final byte[] nibbles = new byte[key.size() * 2];
    for (int i = 0; i < key.size(); i++) {
      nibbles[2 * i] = (byte) ((key.get(i) & 0xff) >> 4);
      nibbles[2 * i + 1] = (byte) (key.get(i) & 0x0f);
    }
    return nibbles;
  }
}
