package org.hyperledger.besu.evmtool;

import dagger.Module;
import dagger.Provides;

import java.util.Optional;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.evm.internal.EvmConfiguration;

/** Provides the settings the command line gives: the fork, the EVM settings and the state root. */
@Module
public class EvmToolCommandOptionsModule {

  private final Optional<String> fork;
  private final Optional<Bytes32> stateRoot;

  /**
   * Creates the module from the command's options.
   *
   * @param fork the fork named on the command line, if any
   * @param stateRoot the state root given on the command line, if any
   */
  public EvmToolCommandOptionsModule(
      final Optional<String> fork, final Optional<Bytes32> stateRoot) {
    this.fork = fork;
    this.stateRoot = stateRoot;
  }

  @Provides
  @Named("Fork")
  Optional<String> provideFork() {
    return fork;
  }

  @Provides
  @Singleton
  EvmConfiguration provideEvmConfiguration() {
    return new EvmConfiguration();
  }

  /** The state root given on the command line, or else that of the genesis state. */
  @Provides
  @Singleton
  @Named("StateRoot")
  Bytes32 provideStateRoot(final GenesisState genesisState) {
    return stateRoot.orElseGet(() -> genesisState.getBlockHeader().getStateRoot().getBytes());
  }
}
