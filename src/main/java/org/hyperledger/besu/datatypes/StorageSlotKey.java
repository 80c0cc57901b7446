package org.hyperledger.besu.datatypes;

import org.apache.tuweni.units.bigints.UInt256;

/** A storage slot, identified by the hash of its key. */
public final class StorageSlotKey {

  private final Hash slotHash;

  /**
   * Creates the slot for a key; its hash is the Keccak-256 of the 32-byte big-endian key.
   *
   * @param slotKey the slot key
   */
  public StorageSlotKey(final UInt256 slotKey) {
    this.slotHash = Hash.hash(slotKey);
  }

  /**
   * Returns the hash of the slot key.
   *
   * @return the slot hash
   */
  public Hash getSlotHash() {
    return slotHash;
  }
}
