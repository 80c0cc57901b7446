package org.hyperledger.besu.services;

import static com.google.common.base.Preconditions.checkState;

import java.nio.file.Path;

import org.hyperledger.besu.plugin.services.BesuConfiguration;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;

/**
 * The node's storage settings, registered as a service before the command line is read and filled
 * in by {@link #init} once it is.
 */
public class BesuConfigurationImpl implements BesuConfiguration {

  private static final String DATABASE_DIRECTORY = "database";

  private Path dataPath;
  private DataStorageFormat dataStorageFormat;

  /** Creates the configuration; it must be initialised before it is read. */
  public BesuConfigurationImpl() {}

  /**
   * Sets the data directory and the world-state storage format.
   *
   * @param dataPath the directory the node keeps its data in
   * @param dataStorageFormat the world-state storage format
   */
  public void init(final Path dataPath, final DataStorageFormat dataStorageFormat) {
    this.dataPath = dataPath;
    this.dataStorageFormat = dataStorageFormat;
  }

  @Override
  public Path getDataPath() {
    checkState(dataPath != null, "the storage configuration is not initialised");
    return dataPath;
  }

  @Override
  public Path getStoragePath() {
    return getDataPath().resolve(DATABASE_DIRECTORY);
  }

  @Override
  public DataStorageFormat getDatabaseFormat() {
    checkState(dataStorageFormat != null, "the storage configuration is not initialised");
    return dataStorageFormat;
  }
}
