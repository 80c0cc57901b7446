/*
 * Starts a node with stubbed network settings in snap2 mode over forest storage and waits for its
 * first sync to end. It then closes the node and reopens the database directory on its own to
 * check what the sync left on disk. The sync's marker file must be gone, the stored chain head
 * must be past genesis, and a world state must exist for that head. The node is closed before the
 * database is reopened, so the second RocksDB provider is not opened while the node still holds
 * the same directory.
 */
package org.hyperledger.besu;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.ethereum.chain.DefaultBlockchain;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.sync.SyncMode;
import org.hyperledger.besu.ethereum.eth.sync.SynchronizerConfiguration;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncConfiguration;
import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.ImmutableDataStorageConfiguration;
import org.hyperledger.besu.ethereum.worldstate.WorldStateArchive;
import org.hyperledger.besu.ethereum.worldstate.WorldStateQueryParams;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.metrics.noop.NoOpMetricsSystem;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.hyperledger.besu.services.TransactionPoolValidatorServiceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NodeRunnerTest {

  private static final Path GENESIS = Path.of("stubs/genesis-example.json");

  @TempDir Path dataPath;

  @Test
  void syncsFromTheNetworkAndKeepsTheChainHeadWithItsState() throws Exception {
    // These system properties are set before the node starts. The test never clears them, so they
    // stay set for any later test in the same JVM.
    System.setProperty("stub.blocks", "80");
    System.setProperty("stub.blockTimeMs", "500");
    try (NodeRunner node =
        NodeRunner.start(
            dataPath,
            GENESIS,
            SyncMode.SNAP2,
            ImmutableDataStorageConfiguration.builder()
                .dataStorageFormat(DataStorageFormat.FOREST)
                .build(),
            new SynchronizerConfiguration(512, false, new SnapSyncConfiguration(false, true)),
            false,
            new NoOpMetricsSystem(),
            new TransactionPoolValidatorServiceImpl())) {
      // get with a timeout throws TimeoutException if the sync is not done within three minutes,
      // and that fails the test.
      node.initialSync().get(3, TimeUnit.MINUTES);
    }
    // Checked only after the node is closed, so this is the state a restart would see.
    assertThat(dataPath.resolve("snap2-sync-in-progress")).doesNotExist();
    try (RocksDBStorageProvider storage =
        new RocksDBStorageProvider(dataPath.resolve("database"))) {
      // The genesis is rebuilt from the same file. DefaultBlockchain.create refuses a store
      // written for another genesis, as DefaultBlockchainTest shows with an IllegalStateException.
      final GenesisState genesis = GenesisState.fromConfig(GenesisConfig.fromFile(GENESIS));
      final BlockHeader head =
          DefaultBlockchain.create(storage, genesis.getBlock()).getChainHeadHeader();
      // A head number above zero means blocks were stored and not just the genesis.
      assertThat(head.getNumber()).isPositive();
      // The forest storage matches the FOREST format the node was started with.
      final WorldStateArchive archive =
          new WorldStateArchive(
              new WorldStateStorageCoordinator(new ForestWorldStateKeyValueStorage(storage)));
      // The query is made without updating the node head, so this only reads the state reached at
      // the synced head.
      assertThat(
              archive.getWorldState(WorldStateQueryParams.withBlockHeaderAndNoUpdateNodeHead(head)))
          .isPresent();
    }
  }
}
