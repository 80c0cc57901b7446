package org.hyperledger.besu;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.config.GenesisConfigOptions;
import org.hyperledger.besu.consensus.merge.MergeContext;
import org.hyperledger.besu.ethereum.ProtocolContext;
import org.hyperledger.besu.ethereum.chain.DefaultBlockchain;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.manager.EthPeers;
import org.hyperledger.besu.ethereum.eth.manager.EthProtocolManager;
import org.hyperledger.besu.ethereum.eth.manager.SnapProtocolManager;
import org.hyperledger.besu.ethereum.eth.sync.BlockAccessListImporter;
import org.hyperledger.besu.ethereum.eth.sync.SyncMode;
import org.hyperledger.besu.ethereum.eth.sync.SynchronizerConfiguration;
import org.hyperledger.besu.ethereum.eth.sync.common.checkpoint.Checkpoint;
import org.hyperledger.besu.ethereum.eth.sync.snap2.Snap2SyncFactory;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.BackgroundBackfill;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.ForkchoiceHeadTracker;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestScheduler;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncController;
import org.hyperledger.besu.ethereum.eth.sync.state.SyncState;
import org.hyperledger.besu.ethereum.eth.transactions.PerSenderPendingTransactions;
import org.hyperledger.besu.ethereum.eth.transactions.TransactionPool;
import org.hyperledger.besu.ethereum.eth.transactions.TransactionsMessageHandler;
import org.hyperledger.besu.ethereum.mainnet.DefaultProtocolSchedule;
import org.hyperledger.besu.ethereum.mainnet.ImmutableBalConfiguration;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.p2p.network.NetworkProvider;
import org.hyperledger.besu.ethereum.p2p.network.P2PNetwork;
import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.DataStorageConfiguration;
import org.hyperledger.besu.ethereum.worldstate.WorldStateArchive;
import org.hyperledger.besu.ethereum.worldstate.WorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.metrics.noop.NoOpMetricsSystem;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.plugin.services.TransactionPoolValidatorService;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running node: storage, chain, world state, peers over the network found on the class path,
 * the consensus client's events and the SNAP2 sync, joined as the options ask.
 */
public final class NodeRunner implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(NodeRunner.class);

  private final RocksDBStorageProvider storageProvider;
  private final P2PNetwork network;
  private final Optional<SnapSyncController> controller;
  private final BackgroundBackfill backfill;
  private final ForkchoiceHeadTracker headTracker;
  private final BlockAccessListImporter importer;
  private final CompletableFuture<Void> initialSync = new CompletableFuture<>();
  private final CountDownLatch stopped = new CountDownLatch(1);
  private volatile boolean failed;
  private boolean closed;

  private NodeRunner(
      final RocksDBStorageProvider storageProvider,
      final P2PNetwork network,
      final Optional<SnapSyncController> controller,
      final BackgroundBackfill backfill,
      final ForkchoiceHeadTracker headTracker,
      final BlockAccessListImporter importer) {
    this.storageProvider = storageProvider;
    this.network = network;
    this.controller = controller;
    this.backfill = backfill;
    this.headTracker = headTracker;
    this.importer = importer;
  }

  /**
   * Builds the node and starts it.
   *
   * @param dataPath the folder of the node's data; the database lies in {@code database} below it
   * @param genesisFile the genesis file
   * @param syncMode the sync mode; only SNAP2 runs a sync here
   * @param storageConfig the world-state storage format and how Bonsai keys code
   * @param syncConfig the synchronizer settings
   * @param resyncNeeded whether the world state is synced again over a held chain
   * @param metricsSystem the metrics system
   * @param validatorService the plugin validator of the transaction pool
   * @return the running node
   * @throws IOException when the genesis file cannot be read
   */
  public static NodeRunner start(
      final Path dataPath,
      final Path genesisFile,
      final SyncMode syncMode,
      final DataStorageConfiguration storageConfig,
      final SynchronizerConfiguration syncConfig,
      final boolean resyncNeeded,
      final MetricsSystem metricsSystem,
      final TransactionPoolValidatorService validatorService)
      throws IOException {
    final GenesisConfig genesisConfig = GenesisConfig.fromFile(genesisFile);
    final GenesisConfigOptions options = genesisConfig.getConfigOptions();
    final GenesisState genesis = GenesisState.fromConfig(genesisConfig);
    final RocksDBStorageProvider storageProvider =
        new RocksDBStorageProvider(dataPath.resolve("database"));
    final DataStorageFormat format = storageConfig.getDataStorageFormat();
    final WorldStateKeyValueStorage worldStateStorage =
        format == DataStorageFormat.FOREST
            ? new ForestWorldStateKeyValueStorage(storageProvider)
            : new BonsaiWorldStateKeyValueStorage(
                storageProvider,
                format,
                storageConfig
                    .getExtraStorageConfiguration()
                    .getUnstable()
                    .getCodeStoredByCodeHashEnabled());
    final DefaultBlockchain blockchain =
        DefaultBlockchain.create(storageProvider, genesis.getBlock());
    genesis.writeStateTo(worldStateStorage);
    final WorldStateStorageCoordinator coordinator =
        new WorldStateStorageCoordinator(worldStateStorage);
    final ProtocolSchedule protocolSchedule =
        DefaultProtocolSchedule.fromConfig(
            options, ImmutableBalConfiguration.builder().build(), metricsSystem);
    final ProtocolContext protocolContext =
        new ProtocolContext(blockchain, new WorldStateArchive(coordinator));
    final Optional<Checkpoint> checkpoint =
        options
            .getCheckpoint()
            .map(c -> new Checkpoint(c.number(), c.hash(), Difficulty.of(c.totalDifficulty())));
    final EthPeers ethPeers = new EthPeers();
    // The best peer's height comes from the peers' announcements.
    final SyncState syncState =
        new SyncState(
            blockchain,
            checkpoint,
            resyncNeeded,
            () ->
                ethPeers
                    .bestPeerWithHeightEstimate()
                    .map(peer -> peer.chainState().getEstimatedHeight()));

    final MergeContext mergeContext = new MergeContext();
    final P2PNetwork network =
        ServiceLoader.load(NetworkProvider.class)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No network on the class path"))
            .create(genesisConfig, mergeContext);
    final TransactionPool transactionPool =
        new TransactionPool(protocolContext, validatorService, PerSenderPendingTransactions::new);
    final EthProtocolManager ethProtocolManager =
        new EthProtocolManager(
            ethPeers,
            options.getChainId().orElse(BigInteger.ONE),
            genesis.getBlockHeader().getHash(),
            () ->
                new EthProtocolManager.LocalHead(
                    blockchain.getChainHeadHash(),
                    blockchain
                        .getTotalDifficultyByHash(blockchain.getChainHeadHash())
                        .orElse(Difficulty.ZERO)));
    ethProtocolManager.setTransactionsHandler(
        new TransactionsMessageHandler(transactionPool)::handle);
    ethProtocolManager.register(network);
    new SnapProtocolManager(ethPeers).register(network);

    // On a merge network the consensus client's heads steer the sync.
    final boolean merge = options.getTerminalTotalDifficulty().isPresent();
    final long[] subscriptions = new long[2];
    final ForkchoiceHeadTracker headTracker =
        new ForkchoiceHeadTracker(
            () -> {
              mergeContext.removeListener(subscriptions[0]);
              mergeContext.removeListener(subscriptions[1]);
            });
    if (merge) {
      subscriptions[0] = mergeContext.addNewUnverifiedForkchoiceListener(headTracker);
      subscriptions[1] = mergeContext.addNewPayloadListener(headTracker);
    }
    final BackgroundBackfill backfill =
        BackgroundBackfill.create(
            blockchain,
            protocolSchedule,
            ethPeers,
            syncState,
            Optional.empty(),
            syncConfig.getSnapSyncConfiguration(),
            metricsSystem);
    syncState.subscribeCompletionReached(backfill);
    // After the initial sync, each new payload's block is imported from its block access list; its
    // requests are not the SNAP2 sync's, so they are not reported under the sync's metrics.
    final BlockAccessListImporter importer =
        new BlockAccessListImporter(
            blockchain,
            protocolSchedule,
            worldStateStorage,
            storageProvider,
            RequestScheduler.forSync(ethPeers, new NoOpMetricsSystem(), 2));
    syncState.subscribeCompletionReached(importer);
    mergeContext.addNewPayloadListener(importer);
    final Optional<SnapSyncController> controller =
        syncMode == SyncMode.SNAP2
            ? Snap2SyncFactory.create(
                syncConfig,
                dataPath,
                protocolSchedule,
                protocolContext,
                metricsSystem,
                ethPeers,
                coordinator,
                storageProvider,
                syncState,
                merge ? headTracker : null,
                options.getTerminalTotalDifficulty().map(Difficulty::of),
                backfill::handOver)
            : Optional.empty();
    final NodeRunner node =
        new NodeRunner(
            storageProvider, network, controller, backfill, headTracker, importer);
    // Once in sync the pool takes transactions.
    node.initialSync.thenRun(transactionPool::setEnabled);
    network.start();
    if (controller.isEmpty()) {
      LOG.info("Chain head {}, no sync to run", blockchain.getChainHeadHeader().toLogString());
      syncState.markInitialSyncPhaseAsDone();
      node.initialSync.complete(null);
    } else {
      controller
          .get()
          .start()
          // On a thread of its own: the sync's threads are shut down once it completes.
          .whenCompleteAsync(
              (result, error) -> {
                if (error == null) {
                  controller.get().deletePivotSyncState();
                  syncState.markInitialSyncPhaseAsDone();
                  node.initialSync.complete(null);
                } else {
                  LOG.error("SNAP2 sync failed, stopping the node", error);
                  node.initialSync.completeExceptionally(error);
                  node.failed = true;
                  node.stopped.countDown();
                }
              });
    }
    return node;
  }

  /**
   * The initial sync: done once the node holds the chain head's state, failed when the sync fails.
   *
   * @return the initial sync's future
   */
  public CompletableFuture<Void> initialSync() {
    return initialSync;
  }

  /**
   * Waits until the node stops.
   *
   * @return whether it ran without failing
   * @throws InterruptedException when the wait is interrupted
   */
  public boolean awaitStop() throws InterruptedException {
    stopped.await();
    return !failed;
  }

  /** Stops the sync, the back-fill and the network, then closes the storage. */
  @Override
  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    controller.ifPresent(SnapSyncController::stop);
    backfill.stop();
    importer.stop();
    try {
      if (controller.isPresent()) {
        controller.get().awaitStop();
      }
      backfill.awaitStop();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    headTracker.close();
    network.stop();
    storageProvider.close();
    stopped.countDown();
  }
}
