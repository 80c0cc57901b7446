package org.hyperledger.besu.services;

import java.nio.file.Path;

import org.hyperledger.besu.plugin.services.BesuConfiguration;

/**
 * The node's storage settings, registered as a service before the command line is read and filled
 * in by {@link #init} once it is.
 */
public class BesuConfigurationImpl implements BesuConfiguration {

  private static final String DATABASE_DIRECTORY = "database";

  private Path dataPath;

  /** Creates the configuration; it must be initialised before it is read. */
  public BesuConfigurationImpl() {}

  /**
   * Sets the data directory.
   *
   * @param dataPath the directory the node keeps its data in
   */
  public void init(final Path dataPath) {
    this.dataPath = dataPath;
  }

  @Override
  public Path getStoragePath() {
    return dataPath.resolve(DATABASE_DIRECTORY);
  }
}
