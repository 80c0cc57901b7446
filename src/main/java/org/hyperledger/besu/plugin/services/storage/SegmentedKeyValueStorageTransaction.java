package org.hyperledger.besu.plugin.services.storage;

/**
 * Writes to any segments of one store, applied all together on commit or dropped on rollback.
 * Once committed or rolled back, a transaction can no longer be used.
 */
public interface SegmentedKeyValueStorageTransaction {

  void put(SegmentIdentifier segment, byte[] key, byte[] value);

  void remove(SegmentIdentifier segment, byte[] key);

  void commit();

  void rollback();
}
