package org.hyperledger.besu.evmtool;

import dagger.Module;
import dagger.Provides;

import java.nio.file.Path;
import javax.inject.Singleton;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.config.GenesisConfigOptions;
import org.hyperledger.besu.ethereum.chain.GenesisState;

/** Provides what a genesis file holds: its config, chain options and genesis state. */
@Module
public class GenesisFileModule {

  private final Path genesisFile;

  /**
   * Creates the module for a genesis file, read when first needed.
   *
   * @param genesisFile the genesis file
   */
  public GenesisFileModule(final Path genesisFile) {
    this.genesisFile = genesisFile;
  }

  /**
   * Reads the genesis file.
   *
   * @throws java.io.UncheckedIOException if the file cannot be read
   */
  @Provides
  @Singleton
  GenesisConfig provideGenesisConfig() {
    return GenesisConfig.fromFile(genesisFile);
  }

  @Provides
  @Singleton
  GenesisConfigOptions provideGenesisConfigOptions(final GenesisConfig genesisConfig) {
    return genesisConfig.getConfigOptions();
  }

  @Provides
  @Singleton
  GenesisState provideGenesisState(final GenesisConfig genesisConfig) {
    return GenesisState.fromConfig(genesisConfig);
  }
}
