package org.hyperledger.besu.ethereum.trie;

import org.apache.tuweni.bytes.Bytes;

/**
 * Hex-prefix encoding of nibble paths. A path holds one nibble per byte; a leaf path ends with the
 * terminator nibble 16.
 */
public final class CompactEncoding {

  /** The nibble that ends a leaf path. */
  public static final byte LEAF_TERMINATOR = 16;

  private CompactEncoding() {}

  /**
   * Encodes a nibble path. The flag nibble is 0 (extension) or 2 (leaf), plus 1 when the path has
   * an odd length, in which case the first nibble shares the flag byte.
   *
   * @param path nibbles, ending with 16 for a leaf
   * @return the hex-prefix bytes
   */
  public static Bytes encode(final Bytes path) {
    final boolean leaf = !path.isEmpty() && path.get(path.size() - 1) == LEAF_TERMINATOR;
    final int size = leaf ? path.size() - 1 : path.size();
    final boolean odd = (size & 1) == 1;
    final byte[] out = new byte[size / 2 + 1];
    out[0] = (byte) (((leaf ? 2 : 0) + (odd ? 1 : 0)) << 4);
    int next = 0;
    if (odd) {
      out[0] = (byte) (out[0] | nibble(path, next++));
    }
    for (int i = 1; i < out.length; i++) {
      out[i] = (byte) (nibble(path, next) << 4 | nibble(path, next + 1));
      next += 2;
    }
    return Bytes.wrap(out);
  }

  /**
   * Decodes hex-prefix bytes into one nibble per byte, appending 16 to a leaf path.
   *
   * @param encoded the hex-prefix bytes
   * @return the nibble path
   * @throws IllegalArgumentException on an empty input, a bad flag or a non-zero padding nibble
   */
  public static Bytes decode(final Bytes encoded) {
    if (encoded.isEmpty()) {
      throw new IllegalArgumentException("empty hex-prefix path");
    }
    final int first = encoded.get(0) & 0xff;
    final int flag = first >>> 4;
    if (flag > 3) {
      throw new IllegalArgumentException("invalid hex-prefix flag " + flag);
    }
    final boolean leaf = flag >= 2;
    final boolean odd = (flag & 1) == 1;
    if (!odd && (first & 0x0f) != 0) {
      throw new IllegalArgumentException("invalid hex-prefix padding");
    }
    final byte[] out = new byte[encoded.size() * 2 - (odd ? 1 : 2) + (leaf ? 1 : 0)];
    int next = 0;
    if (odd) {
      out[next++] = (byte) (first & 0x0f);
    }
    for (int i = 1; i < encoded.size(); i++) {
      out[next++] = (byte) ((encoded.get(i) & 0xff) >>> 4);
      out[next++] = (byte) (encoded.get(i) & 0x0f);
    }
    if (leaf) {
      out[next] = LEAF_TERMINATOR;
    }
    return Bytes.wrap(out);
  }

  private static int nibble(final Bytes path, final int index) {
    return path.get(index) & 0x0f;
  }
}
