package org.hyperledger.besu.plugin.services;

import java.nio.file.Path;

import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;

/** Where the node keeps its data and how its world state is stored. */
public interface BesuConfiguration extends BesuService {

  /**
   * The directory the node keeps its data in.
   *
   * @return the data directory
   */
  Path getDataPath();

  /**
   * The directory of the key-value database, inside the data directory.
   *
   * @return the database directory
   */
  Path getStoragePath();

  /**
   * The layout of the world state in the database.
   *
   * @return the world-state storage format
   */
  DataStorageFormat getDatabaseFormat();
}
