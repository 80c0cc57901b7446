package org.hyperledger.besu.datatypes;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.bouncycastle.jcajce.provider.digest.Keccak;

/** A 32-byte hash value, usually the Keccak-256 digest of some data. */
public final class Hash implements Comparable<Hash> {

  /** The all-zero hash. */
  public static final Hash ZERO = new Hash(Bytes32.ZERO);

  /** The hash of empty data. */
  public static final Hash EMPTY = hash(Bytes.EMPTY);

  /** The root hash of an empty trie: the hash of the RLP empty string 0x80. */
  public static final Hash EMPTY_TRIE_HASH = hash(Bytes.of(0x80));

  /** The hash of the RLP empty list 0xc0. */
  public static final Hash EMPTY_LIST_HASH = hash(Bytes.of(0xc0));

  private final Bytes32 bytes;

  private Hash(final Bytes32 bytes) {
    this.bytes = bytes;
  }

  /**
   * Wraps 32 bytes as a hash.
   *
   * @param bytes the value
   * @return the hash
   */
  public static Hash wrap(final Bytes32 bytes) {
    return new Hash(bytes);
  }

  /**
   * Computes the Keccak-256 hash of the given bytes.
   *
   * @param value the data
   * @return its hash
   */
  public static Hash hash(final Bytes value) {
    final Keccak.Digest256 digest = new Keccak.Digest256();
    return new Hash(Bytes32.wrap(digest.digest(value.toArrayUnsafe())));
  }

  /**
   * Parses a hash from a 0x-prefixed hex string of exactly 32 bytes.
   *
   * @param hex the hex string
   * @return the hash
   */
  public static Hash fromHexString(final String hex) {
    return new Hash(Bytes32.fromHexString(hex));
  }

  /**
   * Returns the hash bytes.
   *
   * @return the 32 bytes
   */
  public Bytes32 getBytes() {
    return bytes;
  }

  /**
   * Returns the 0x-prefixed hex form.
   *
   * @return the hex string
   */
  public String toHexString() {
    return bytes.toHexString();
  }

  @Override
  public int compareTo(final Hash other) {
    return bytes.compareTo(other.bytes);
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof Hash other && bytes.equals(other.bytes);
  }

  @Override
  public int hashCode() {
    return bytes.hashCode();
  }

  @Override
  public String toString() {
    return bytes.toHexString();
  }
}
