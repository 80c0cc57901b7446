package org.hyperledger.besu.ethereum.worldstate;

import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;

/** The key-value storage of a world state, laid out in one of the data storage formats. */
public interface WorldStateKeyValueStorage {

  /**
   * The layout of this storage.
   *
   * @return the data storage format
   */
  DataStorageFormat getDataStorageFormat();
}
