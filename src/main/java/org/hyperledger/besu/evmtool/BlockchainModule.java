package org.hyperledger.besu.evmtool;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.MutableWorldState;
import org.hyperledger.besu.ethereum.worldstate.WorldStateArchive;
import org.hyperledger.besu.ethereum.worldstate.WorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStatePreimageStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateQueryParams;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.evm.internal.EvmConfiguration;
import org.hyperledger.besu.evm.worldstate.WorldState;
import org.hyperledger.besu.evm.worldstate.WorldUpdater;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorage;

/** Provides the world state the code runs against: the genesis state, written to the storage. */
@Module
public class BlockchainModule {

  /** Creates the module; it holds no state. */
  public BlockchainModule() {}

  /**
   * Writes the genesis state to the world-state storage and opens it at the state root. The
   * storage is new, so the genesis state is the only one it holds. The preimage storage, storage
   * name and EVM configuration are not read.
   *
   * @throws IllegalArgumentException if the state root is not the genesis state root
   */
  @Provides
  @Singleton
  MutableWorldState getMutableWorldState(
      @Named("StateRoot") final Bytes32 stateRoot,
      final WorldStateStorageCoordinator worldStateStorageCoordinator,
      final WorldStatePreimageStorage worldStatePreimageStorage,
      final GenesisState genesisState,
      @Named("KeyValueStorageName") final String keyValueStorageName,
      final EvmConfiguration evmConfiguration) {
    genesisState.writeStateTo(
        worldStateStorageCoordinator.getStrategy(WorldStateKeyValueStorage.class));
    final BlockHeader genesis = genesisState.getBlockHeader();
    final Hash root = Hash.wrap(stateRoot);
    if (!root.equals(genesis.getStateRoot())) {
      throw new IllegalArgumentException(
          "no world state with root "
              + root
              + ": the storage holds only the genesis state, root "
              + genesis.getStateRoot());
    }
    // the archive's states are also account views
    final WorldState accounts =
        (WorldState)
            new WorldStateArchive(worldStateStorageCoordinator)
                .getWorldState(WorldStateQueryParams.withBlockHeaderAndNoUpdateNodeHead(genesis))
                .orElseThrow(() -> new IllegalStateException("the genesis state was not stored"));
    return new StoredState(root, accounts);
  }

  @Provides
  @Singleton
  WorldUpdater provideWorldUpdater(final MutableWorldState mutableWorldState) {
    return mutableWorldState.updater();
  }

  @Provides
  @Singleton
  WorldStatePreimageStorage provideWorldStatePreimageStorage(
      @Named("WorldStatePreimage") final KeyValueStorage storage) {
    return new PreimageKeyValueStorage(storage);
  }

  /** A stored state, read through its account view. */
  private record StoredState(Hash rootHash, WorldState accounts) implements MutableWorldState {
    @Override
    public WorldUpdater updater() {
      return accounts::get;
    }
  }

  /** The preimage storage over its key-value storage; nothing writes or reads preimages yet. */
  private record PreimageKeyValueStorage(KeyValueStorage storage)
      implements WorldStatePreimageStorage {}
}
