package org.hyperledger.besu.ethereum.eth.sync.snap2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.hyperledger.besu.ethereum.ProtocolContext;
import org.hyperledger.besu.ethereum.chain.Blockchain;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.manager.EthPeers;
import org.hyperledger.besu.ethereum.eth.sync.PivotBlockSelector;
import org.hyperledger.besu.ethereum.eth.sync.SynchronizerConfiguration;
import org.hyperledger.besu.ethereum.eth.sync.common.checkpoint.Checkpoint;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.BalFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.ChainHeadSource;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.HeaderFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestScheduler;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateSync;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.BonsaiSyncStateStorage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.ForestSyncStateStorage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.trie.WorldStateTrieBuilder;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapDownloaderFactory;
import org.hyperledger.besu.ethereum.eth.sync.snapsync.SnapSyncController;
import org.hyperledger.besu.ethereum.eth.sync.state.SyncState;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.storage.StorageProvider;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wires a SNAP2 sync: its request scheduler, fetchers, attempt context and controller. */
public final class Snap2SyncFactory {

  private static final Logger LOG = LoggerFactory.getLogger(Snap2SyncFactory.class);

  /** BALs asked for in one round. */
  private static final int BAL_BATCH_SIZE = 32;

  /** Soft byte limit of one BAL response. */
  private static final int BAL_RESPONSE_BYTES = 2 * 1024 * 1024;

  /** Rounds a BAL download tries. */
  private static final int BAL_ROUNDS = 60;

  /**
   * Holds only static methods and is never instantiated.
   */
  private Snap2SyncFactory() {}

  /**
   * Builds the SNAP2 sync controller, or nothing when the chain needs no sync.
   *
   * @param syncConfig the synchronizer configuration
   * @param dataDirectory the data directory, where a sync that did not finish leaves its marker
   * @param protocolSchedule the protocol schedule
   * @param protocolContext the protocol context
   * @param metricsSystem the metrics system
   * @param ethPeers the peers
   * @param worldStateStorageCoordinator the world state storage
   * @param storageProvider the storage provider
   * @param syncState the sync state the start decision works from
   * @param pivotBlockSelector the peer pivot source, as a head source when it is one
   * @param terminalTotalDifficulty the terminal total difficulty
   * @param handOver called with the request sender when the sync hands over
   * @return the controller of the sync, or no controller when the chain needs none
   */
  public static Optional<SnapSyncController> create(
      final SynchronizerConfiguration syncConfig,
      final Path dataDirectory,
      final ProtocolSchedule protocolSchedule,
      final ProtocolContext protocolContext,
      final MetricsSystem metricsSystem,
      final EthPeers ethPeers,
      final WorldStateStorageCoordinator worldStateStorageCoordinator,
      final StorageProvider storageProvider,
      final SyncState syncState,
      final PivotBlockSelector pivotBlockSelector,
      final Optional<Difficulty> terminalTotalDifficulty,
      final Consumer<RequestSender> handOver) {
    final MutableBlockchain blockchain = protocolContext.getBlockchain();
    final Path marker = Snap2SyncController.markerFile(dataDirectory);
    final Optional<Checkpoint> checkpoint = syncState.getCheckpoint();
    // With no checkpoint the floor is block 0.
    final long floor = checkpoint.map(Checkpoint::blockNumber).orElse(0L);
    // The decision runs before storage, the scheduler or any thread pool is made, so a node that
    // needs no sync starts none of them.
    if (!needsSync(marker, syncState, blockchain)) {
      return Optional.empty();
    }
    final SyncStateStorage storage = syncStorage(worldStateStorageCoordinator, storageProvider);
    final Snap2Configuration config =
        Snap2Configuration.create(
            syncConfig.getDownloaderHeaderRequestSize(),
            syncConfig.isSnapSyncHeadersToCheckpointOnly(),
            syncConfig.getSnapSyncConfiguration().isSnapSyncTransactionIndexingEnabled(),
            terminalTotalDifficulty);
    final RequestScheduler scheduler =
        RequestScheduler.forSync(ethPeers, metricsSystem, config.workerThreads());
    // A pivot selector that is also a chain head source is used directly. Otherwise the head is
    // the best block hash of the best peer with a height estimate, and it is empty while no such
    // peer exists.
    final ChainHeadSource heads =
        pivotBlockSelector instanceof ChainHeadSource chainHeads
            ? chainHeads
            : () ->
                ethPeers
                    .bestPeerWithHeightEstimate()
                    .map(peer -> peer.chainState().getBestBlock().getHash());
    final HeaderFetcher fetcher =
        new HeaderFetcher(scheduler, protocolSchedule, heads, config.chain().headersPerRequest());
    // These are daemon threads named snap2-sync-0, snap2-sync-1 and so on, so they never keep the
    // JVM alive. The pool is shared by every attempt's chain download, the trie build step and the
    // delayed executors below.
    final ExecutorService executor =
        Executors.newCachedThreadPool(
            Thread.ofPlatform().name("snap2-sync-", 0).daemon().factory());
    // Storage, heads, fetchers and the scheduler are shared across attempts. StateSync, SyncChain
    // and the trie builder come from suppliers, so each attempt gets new ones.
    final SyncAttempt.Context context =
        new SyncAttempt.Context(
            blockchain,
            storage,
            heads,
            fetcher,
            new BalFetcher(scheduler, BAL_BATCH_SIZE, BAL_RESPONSE_BYTES, BAL_ROUNDS),
            config.moves(),
            () ->
                new StateSync(
                    storage,
                    scheduler,
                    config.state(),
                    config.workerThreads(),
                    config.trieBuildThreads()),
            () ->
                new SyncChain(
                    blockchain,
                    protocolSchedule,
                    scheduler,
                    fetcher,
                    checkpoint,
                    config.chain(),
                    metricsSystem,
                    executor),
            trieLeft ->
                new WorldStateTrieBuilder(
                    storage, config.trieBuildThreads(), trieLeft),
            executor,
            delay ->
                CompletableFuture.delayedExecutor(
                    delay.toMillis(), TimeUnit.MILLISECONDS, executor));
    return Optional.of(
        new Snap2SyncController(
            context,
            scheduler,
            floor,
            config.pollInterval(),
            marker,
            handOver,
            executor,
            Executors.newSingleThreadScheduledExecutor(
                Thread.ofPlatform().name("snap2-control").daemon().factory()),
            metricsSystem));
  }

  /**
   * Whether a SNAP2 sync has to run: on a resync request, after an unfinished earlier sync, or
   * while the node holds nothing but the trust anchor.
   */
  static boolean needsSync(
      final Path marker, final SyncState syncState, final Blockchain blockchain) {
    // Resync and the marker are checked before the chain, so either one forces a sync even on a
    // node that already holds a chain.
    if (syncState.isResyncNeeded()) {
      LOG.info("World state resync requested, syncing it again with SNAP2");
      return true;
    }
    if (Files.exists(marker)) {
      LOG.info("A previous SNAP2 sync did not finish, syncing again");
      return true;
    }
    if (!SnapDownloaderFactory.holdsNothingButTheTrustAnchor(blockchain, syncState)) {
      LOG.info(
          "The node holds a chain up to block {}, no SNAP2 sync needed",
          blockchain.getChainHeadBlockNumber());
      return false;
    }
    return true;
  }

  private static SyncStateStorage syncStorage(
      final WorldStateStorageCoordinator coordinator, final StorageProvider storageProvider) {
    // The switch covers every storage format. X_BONSAI_ARCHIVE fails the create call instead of
    // building storage, and only FOREST storage also takes the storage provider.
    return switch (coordinator.getDataStorageFormat()) {
      case FOREST ->
          new ForestSyncStateStorage(
              coordinator.getStrategy(ForestWorldStateKeyValueStorage.class), storageProvider);
      case BONSAI ->
          new BonsaiSyncStateStorage(
              coordinator.getStrategy(BonsaiWorldStateKeyValueStorage.class));
      case X_BONSAI_ARCHIVE ->
          throw new IllegalStateException(
              "SNAP2 sync needs the BONSAI or FOREST data storage format, not X_BONSAI_ARCHIVE");
    };
  }
}
