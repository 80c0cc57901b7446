package org.hyperledger.besu.ethereum.trie.patricia;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.CompactEncoding;

/**
 * Encoding of trie nodes. Paths hold one nibble per byte. A child reference is the child's own RLP
 * when that is under 32 bytes (embedded), otherwise the RLP string of its hash.
 */
final class TrieNodes {

  private TrieNodes() {}

  /** Splits a key into nibbles, high nibble first. */
  static Bytes nibbles(final Bytes key) {
    final byte[] out = new byte[key.size() * 2];
    for (int i = 0; i < key.size(); i++) {
      out[2 * i] = (byte) ((key.get(i) & 0xff) >>> 4);
      out[2 * i + 1] = (byte) (key.get(i) & 0x0f);
    }
    return Bytes.wrap(out);
  }

  /** A leaf {@code [HP(path, leaf), value]}; the path has no terminator. */
  static Bytes leaf(final Bytes path, final Bytes value) {
    final Bytes encodedPath =
        CompactEncoding.encode(Bytes.concatenate(path, Bytes.of(CompactEncoding.LEAF_TERMINATOR)));
    return RLP.encode(
        out -> {
          out.startList();
          out.writeBytes(encodedPath);
          out.writeBytes(value);
          out.endList();
        });
  }

  /** An extension {@code [HP(path, extension), childRef]}. */
  static Bytes extension(final Bytes path, final Bytes childRef) {
    final Bytes encodedPath = CompactEncoding.encode(path);
    return RLP.encode(
        out -> {
          out.startList();
          out.writeBytes(encodedPath);
          out.writeRaw(childRef);
          out.endList();
        });
  }

  /** A branch of 16 child references (null for none) and an empty value. */
  static Bytes branch(final Bytes[] childRefs) {
    return RLP.encode(
        out -> {
          out.startList();
          for (final Bytes ref : childRefs) {
            if (ref == null) {
              out.writeBytes(Bytes.EMPTY);
            } else {
              out.writeRaw(ref);
            }
          }
          out.writeBytes(Bytes.EMPTY);
          out.endList();
        });
  }

  /** Whether a node is referenced by hash rather than embedded in its parent. */
  static boolean isHashed(final Bytes rlp) {
    return rlp.size() >= Bytes32.SIZE;
  }

  /** The reference to a node whose hash is {@code hash}. */
  static Bytes hashRef(final Bytes32 hash) {
    return RLP.encodeOne(hash);
  }

  static Bytes32 keccak(final Bytes rlp) {
    return Hash.hash(rlp).getBytes();
  }

  /** The shared prefix length of two nibble paths. */
  static int commonPrefix(final Bytes a, final Bytes b) {
    final int max = Math.min(a.size(), b.size());
    int i = 0;
    while (i < max && a.get(i) == b.get(i)) {
      i++;
    }
    return i;
  }
}
