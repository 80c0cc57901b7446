package org.hyperledger.besu.plugin.services.storage;

/** Writes to one key-value store, applied all together on commit or dropped on rollback. */
public interface KeyValueStorageTransaction {

  void put(byte[] key, byte[] value);

  void commit();

  void rollback();
}
