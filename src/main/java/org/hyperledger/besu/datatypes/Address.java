package org.hyperledger.besu.datatypes;

import org.apache.tuweni.bytes.Bytes;

/** A 20-byte account address. */
public final class Address implements Comparable<Address> {

  /** The size of an address in bytes. */
  public static final int SIZE = 20;

  /** The all-zero address. */
  public static final Address ZERO = new Address(Bytes.wrap(new byte[SIZE]));

  private final Bytes bytes;

  private Address(final Bytes bytes) {
    this.bytes = bytes;
  }

  /**
   * Wraps 20 bytes as an address.
   *
   * @param bytes the value, exactly 20 bytes
   * @return the address
   */
  public static Address wrap(final Bytes bytes) {
    if (bytes.size() != SIZE) {
      throw new IllegalArgumentException(
          "An address must be " + SIZE + " bytes, got " + bytes.size());
    }
    return new Address(bytes);
  }

  /**
   * Parses an address from a 0x-prefixed hex string of exactly 20 bytes.
   *
   * @param hex the hex string
   * @return the address
   */
  public static Address fromHexString(final String hex) {
    return wrap(Bytes.fromHexString(hex));
  }

  /**
   * Returns the address bytes.
   *
   * @return the 20 bytes
   */
  public Bytes getBytes() {
    return bytes;
  }

  /**
   * Returns the Keccak-256 hash of the address, its key in the state trie.
   *
   * @return the hash
   */
  public Hash addressHash() {
    return Hash.hash(bytes);
  }

  @Override
  public int compareTo(final Address other) {
    return bytes.compareTo(other.bytes);
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof Address other && bytes.equals(other.bytes);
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
