package org.hyperledger.besu.datatypes;

import java.util.Objects;
import java.util.Optional;

import org.apache.tuweni.units.bigints.UInt256;

/** A storage slot, identified by its key and the key's hash. */
public final class StorageSlotKey {

  private final Hash slotHash;
  private final Optional<UInt256> slotKey;

  /**
   * Creates the slot for a key; its hash is the Keccak-256 of the 32-byte big-endian key.
   *
   * @param slotKey the slot key
   */
  public StorageSlotKey(final UInt256 slotKey) {
    this.slotHash = Hash.hash(slotKey);
    this.slotKey = Optional.of(slotKey);
  }

  /**
   * Returns the hash of the slot key.
   *
   * @return the slot hash
   */
  public Hash getSlotHash() {
    return slotHash;
  }

  /**
   * Returns the slot key.
   *
   * @return the key
   */
  public Optional<UInt256> getSlotKey() {
    return slotKey;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof StorageSlotKey other && slotHash.equals(other.slotHash);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(slotHash);
  }

  @Override
  public String toString() {
    return "StorageSlotKey{slotHash=" + slotHash + ", slotKey=" + slotKey + '}';
  }
}
