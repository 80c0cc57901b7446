package org.hyperledger.besu.plugin.services;

import java.nio.file.Path;

/** Where the node keeps its data. */
public interface BesuConfiguration extends BesuService {

  /**
   * The directory of the key-value database, inside the data directory.
   *
   * @return the database directory
   */
  Path getStoragePath();
}
