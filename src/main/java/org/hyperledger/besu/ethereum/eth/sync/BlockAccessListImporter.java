/*
 * Follows the chain after the initial sync by building each block's state from its access list
 * rather than by executing it. Payload events arrive on other threads and queue a follow task on
 * the single import thread, which fetches headers, bodies, receipts and access lists from peers in
 * rounds of up to 32 blocks. For each block, in order, importBlock applies the access list to the
 * head's account and storage tries in memory and compares the resulting root with the header's.
 * Only on a match are the trie nodes, code and Bonsai flat data written, then the world state
 * saved and the block appended. The volatile flags following and stopped, shared by the event
 * threads and the import thread, decide whether new payloads are acted on.
 */
package org.hyperledger.besu.ethereum.eth.sync;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.consensus.merge.NewPayloadListener;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockAccessList;
import org.hyperledger.besu.ethereum.core.SyncBlockWithReceipts;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.core.encoding.receipt.SyncTransactionReceiptEncoder;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetHeadersFromPeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetSyncBlockBodiesFromPeerTask;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetSyncReceiptsFromPeerTask;
import org.hyperledger.besu.ethereum.eth.sync.snap2.chain.BalFetcher;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.PeerTaskRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateDiff;
import org.hyperledger.besu.ethereum.eth.sync.snap2.state.StateDiffApplier;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.Accounts;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.BonsaiSyncStateStorage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.ForestSyncStateStorage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.storage.SyncStateStorage;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.SimpleNoCopyRlpEncoder;
import org.hyperledger.besu.ethereum.storage.StorageProvider;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.NodeLoader;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.patricia.StoredMerklePatriciaTrie;
import org.hyperledger.besu.ethereum.worldstate.WorldStateKeyValueStorage;
import org.hyperledger.besu.plugin.services.BesuEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the chain once the initial sync is done: each new block whose parent is the chain head
 * (after the missing blocks before it) is fetched from peers with its receipts and block access
 * list, and its state follows from that list, checked against the header's state root before the
 * block becomes the head. A root that does not match stops the following.
 */
public final class BlockAccessListImporter
    implements NewPayloadListener, BesuEvents.InitialSyncCompletionListener {

  private static final Logger LOG = LoggerFactory.getLogger(BlockAccessListImporter.class);

  /** Blocks fetched and imported per round of requests. */
  private static final int BLOCKS_PER_ROUND = 32;

  /**
   * Handed to BalFetcher along with the round size and BAL_EMPTY_ROUNDS; 2 * 1024 * 1024 is
   * 2,097,152 bytes.
   */
  private static final long BAL_RESPONSE_BYTES = 2 * 1024 * 1024;
  private static final int BAL_EMPTY_ROUNDS = 10;

  private final MutableBlockchain blockchain;
  private final ProtocolSchedule protocolSchedule;
  private final SyncStateStorage storage;
  /**
   * Loads account-trie nodes for the tries built in changes: Bonsai looks them up by location and
   * hash, Forest by hash alone.
   */
  private final NodeLoader accountNodes;
  // Bonsai keeps the flat accounts and slots of its one state; Forest keeps only tries and code.
  private final boolean flat;
  /**
   * Also stopped by stop(), before the import thread is interrupted.
   */
  private final RequestSender sender;
  private final BalFetcher balFetcher;
  private final SyncTransactionReceiptEncoder receiptEncoder =
      new SyncTransactionReceiptEncoder(new SimpleNoCopyRlpEncoder());
  // One thread, so blocks are imported in the order their payloads arrive.
  private final ExecutorService importer =
      Executors.newSingleThreadExecutor(
          Thread.ofPlatform().name("block-import").daemon().factory());

  /**
   * Set true only by onInitialSyncCompleted while not stopped, and cleared by a sync restart, by
   * stop and by a state-root mismatch. follow checks it before each round and each block, so
   * clearing it ends the current task after the block in progress.
   */
  private volatile boolean following;
  /**
   * Once set it stays set, so a later sync completion cannot restart following, and failures in a
   * stopped import are not logged.
   */
  private volatile boolean stopped;

  /**
   * Creates the importer; it follows nothing before the initial sync completes.
   *
   * @param blockchain the chain
   * @param protocolSchedule the rules the fetched headers and bodies are checked against
   * @param worldState the Bonsai or Forest world-state storage
   * @param storageProvider the node's database
   * @param sender sends the requests to peers; stopped with the importer
   */
  public BlockAccessListImporter(
      final MutableBlockchain blockchain,
      final ProtocolSchedule protocolSchedule,
      final WorldStateKeyValueStorage worldState,
      final StorageProvider storageProvider,
      final RequestSender sender) {
    this.blockchain = blockchain;
    this.protocolSchedule = protocolSchedule;
    this.sender = sender;
    this.balFetcher =
        new BalFetcher(sender, BLOCKS_PER_ROUND, BAL_RESPONSE_BYTES, BAL_EMPTY_ROUNDS);
    // Any other storage type throws, so an importer always has storage, accountNodes and flat set.
    switch (worldState) {
      case BonsaiWorldStateKeyValueStorage bonsai -> {
        storage = new BonsaiSyncStateStorage(bonsai);
        accountNodes = bonsai::getTrieNode;
        flat = true;
      }
      case ForestWorldStateKeyValueStorage forest -> {
        storage = new ForestSyncStateStorage(forest, storageProvider);
        accountNodes = (location, hash) -> forest.getAccountStateTrieNode(hash);
        flat = false;
      }
      default ->
          throw new IllegalArgumentException(
              "cannot follow the chain on " + worldState.getDataStorageFormat() + " storage");
    }
  }

  @Override
  public void onInitialSyncCompleted() {
    // A completion that arrives after stop leaves the importer idle.
    following = !stopped;
  }

  @Override
  public void onInitialSyncRestart() {
    following = false;
  }

  @Override
  public void onNewPayload(final BlockHeader header) {
    // Payloads seen before the sync completes, or after a restart, are dropped rather than queued.
    if (!following) {
      return;
    }
    try {
      // Each payload queues its own task; because follow starts from the current head, a task
      // whose target is already at or below the head imports nothing.
      importer.execute(() -> follow(header));
    } catch (final RejectedExecutionException e) {
      // stopped meanwhile
    }
  }

  /** Stops following, cancels the requests and waits for the block being imported. */
  public void stop() {
    stopped = true;
    following = false;
    sender.stop();
    // Drops queued follow tasks and interrupts the running one; the wait below is limited to 30
    // seconds.
    importer.shutdownNow();
    try {
      if (!importer.awaitTermination(30, TimeUnit.SECONDS)) {
        LOG.warn("Block import still running 30 s after it was stopped");
      }
    } catch (final InterruptedException e) {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
    }
  }

  /** Imports the blocks from the chain head up to {@code target}, fetching the missing headers. */
  private void follow(final BlockHeader target) {
    try {
      long next = blockchain.getChainHeadBlockNumber() + 1;
      while (following && next <= target.getNumber()) {
        // Worked example: head 100, target 150. First round: next 101, last 132, headers 101 to
        // 132 are fetched. Second round: next 133, last 150, headers 133 to 149 are fetched and
        // the target is appended, since the payload already supplied its header. With target 101,
        // headers(101, 100) makes no request and only the target is used.
        final long last = Math.min(target.getNumber(), next + BLOCKS_PER_ROUND - 1);
        final List<BlockHeader> headers =
            new ArrayList<>(headers(next, Math.min(last, target.getNumber() - 1)));
        if (last == target.getNumber()) {
          headers.add(target);
        }
        final List<SyncBlock> blocks = bodies(headers);
        final Map<Hash, List<SyncTransactionReceipt>> receipts = receipts(blocks);
        // Blocks until the lists arrive; lists.get(i) below pairs the i-th list with the i-th
        // block.
        final List<Bytes> lists = balFetcher.fetch(headers).get();
        for (int i = 0; i < blocks.size() && following; i++) {
          final SyncBlock block = blocks.get(i);
          // A parent that is not the head, for example because the head moved, ends this task
          // without an error; the next payload starts again from the head.
          if (!block.getHeader().getParentHash().equals(blockchain.getChainHeadHash())) {
            LOG.info(
                "Block {} does not extend the chain head, not imported",
                block.getHeader().toLogString());
            return;
          }
          if (!importBlock(
              new SyncBlockWithReceipts(block, receipts.get(block.getHash())), lists.get(i))) {
            // A root mismatch ends this loop and every later round, and later payloads are dropped
            // until the sync completes again.
            following = false;
          }
        }
        next = last + 1;
      }
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (final ExecutionException | RuntimeException e) {
      if (!stopped) {
        LOG.warn("Could not import up to block {}: {}", target.toLogString(), e.getMessage());
      }
    }
  }

  /**
   * Applies a block's access list to the state of the chain head, and appends the block when the
   * resulting state root is the header's.
   *
   * @return whether the block was imported; false when the state root does not match
   */
  boolean importBlock(final SyncBlockWithReceipts block, final Bytes accessList) {
    final BlockHeader header = block.getHeader();
    final BlockHeader parent = blockchain.getChainHeadHeader();
    // A failure throws IllegalArgumentException, which follow catches as a RuntimeException.
    Preconditions.checkArgument(
        header.getParentHash().equals(parent.getHash()),
        "%s is not the head's child",
        header.toLogString());
    final StateDiff diff = new StateDiff();
    diff.add(BlockAccessList.fromBytes(accessList));
    // Computed in memory first, so a mismatched root leaves the stored state untouched.
    final Changes changes = changes(parent.getStateRoot(), diff);
    if (!changes.root().equals(header.getStateRoot().getBytes())) {
      LOG.warn(
          "State root {} from the access list of block {} is not the header's, chain no longer"
              + " followed",
          changes.root(),
          header.toLogString());
      return false;
    }
    // Nodes and flat data are written before the world state is saved, and the block is appended
    // last, so the head moves only after its state is stored.
    write(changes, diff);
    storage.saveWorldState(header, changes.rootNode());
    blockchain.unsafeStoreSyncBlockAccessLists(
        Map.of(header.getHash(), new SyncBlockAccessList(accessList)));
    blockchain.appendBlock(block);
    LOG.info("Imported #{} | {} accounts changed", header.toLogString(), diff.accounts().size());
    return true;
  }

  /** A trie node; the account is empty for a node of the account trie. */
  private record Node(Optional<Bytes32> account, Bytes location, Bytes32 hash, Bytes rlp) {}

  /**
   * The new state, computed without writing anything: its trie nodes, the new account values (empty
   * for a removed account) and the root.
   */
  private record Changes(
      List<Node> nodes, Map<Bytes32, Optional<Bytes>> accounts, Bytes32 root, Bytes rootNode) {}

  /**
   * Opens the account trie at the parent's root and, for each changed account, decodes its current
   * value, applies the change, and either removes the account or updates its storage trie and
   * re-encodes it. Trie commits pass nodes to callbacks that collect them into the list rather
   * than store them, so nothing is written here.
   */
  private Changes changes(final Hash parentRoot, final StateDiff diff) {
    final List<Node> nodes = new ArrayList<>();
    // Sorted by account hash, so write deletes the storage of removed accounts in hash order.
    final Map<Bytes32, Optional<Bytes>> accounts = new TreeMap<>();
    final StoredMerklePatriciaTrie<Bytes32, Bytes> accountTrie =
        trie(accountNodes, parentRoot.getBytes());
    for (final StateDiff.AccountChange change : diff.accounts().values()) {
      final Bytes32 accountHash = change.accountHash();
      final Optional<PatriciaTrieAccountValue> existing =
          accountTrie.get(accountHash).map(Accounts::decode);
      PatriciaTrieAccountValue updated = StateDiffApplier.updated(existing, change);
      // An account left empty is removed, with its storage.
      if (Accounts.isEmpty(updated)) {
        // An account that did not exist and stays empty is neither recorded nor removed, so write
        // finds null for it and skips its flat entry.
        if (existing.isPresent()) {
          accountTrie.remove(accountHash);
          accounts.put(accountHash, Optional.empty());
        }
        continue;
      }
      if (!change.storage().isEmpty()) {
        final StoredMerklePatriciaTrie<Bytes32, Bytes> storageTrie =
            trie(
                (location, hash) -> storage.storageTrieNode(accountHash, location, hash),
                updated.getStorageRoot().getBytes());
        change
            .storage()
            .forEach(
                (slot, value) -> {
                  // A zero value deletes the slot; any other value is stored as the RLP of its
                  // minimal bytes, e.g. 1 gives bytes 0x01 and RLP 0x01, while 0x80 gives RLP
                  // 0x8180.
                  if (value.isZero()) {
                    storageTrie.remove(slot);
                  } else {
                    storageTrie.put(slot, RLP.encodeOne(value.toMinimalBytes()));
                  }
                });
        // Each new storage node is tagged with its account hash, so write stores it in that
        // account's storage trie.
        storageTrie.commit(
            (location, hash, rlp) ->
                nodes.add(new Node(Optional.of(accountHash), location, hash, rlp)));
        // The new storage root must be in the account before it is encoded into the account trie.
        updated = Accounts.withStorageRoot(updated, Hash.wrap(storageTrie.getRootHash()));
      }
      final Bytes rlp = Accounts.encode(updated);
      accountTrie.put(accountHash, rlp);
      accounts.put(accountHash, Optional.of(rlp));
    }
    // A one-element array, because the commit lambda cannot assign a local variable.
    final Bytes[] rootNode = {null};
    accountTrie.commit(
        (location, hash, rlp) -> {
          nodes.add(new Node(Optional.empty(), location, hash, rlp));
          // The node at the empty location is the root.
          if (location.isEmpty()) {
            rootNode[0] = rlp;
          }
        });
    final Bytes32 root = accountTrie.getRootHash();
    // An unchanged or emptied trie hands no root node.
    if (rootNode[0] == null) {
      rootNode[0] =
          root.equals(MerkleTrie.EMPTY_TRIE_NODE_HASH)
              ? MerkleTrie.EMPTY_TRIE_NODE
              : accountNodes.getNode(Bytes.EMPTY, root).orElseThrow();
    }
    return new Changes(nodes, accounts, root, rootNode[0]);
  }

  /** Writes the trie nodes, the code and, on Bonsai, the flat accounts and slots. */
  private void write(final Changes changes, final StateDiff diff) {
    // Collects every account and storage node, and stores them only at commit.
    final SyncStateStorage.TrieWriter writer = storage.trieWriter();
    for (final Node node : changes.nodes()) {
      node.account()
          .ifPresentOrElse(
              account -> writer.storageNode(account, node.location(), node.hash(), node.rlp()),
              () -> writer.accountNode(node.location(), node.hash(), node.rlp()));
    }
    writer.commit();
    storage.write(
        batch -> {
          for (final StateDiff.AccountChange change : diff.accounts().values()) {
            // Code is keyed by its hash; empty code is not stored.
            change
                .code()
                .filter(code -> !code.isEmpty())
                .ifPresent(code -> batch.putCode(Hash.hash(code).getBytes(), code));
            final Optional<Bytes> account = changes.accounts().get(change.accountHash());
            // Forest keeps no flat data, and null marks an account that never existed and stayed
            // empty.
            if (!flat || account == null) {
              continue;
            }
            if (account.isEmpty()) {
              // The removed account's slots are cleared after the batch, by deleteStorage.
              batch.removeAccount(change.accountHash());
              continue;
            }
            batch.putAccount(change.accountHash(), account.get());
            // Flat slots hold the raw values, whereas the storage trie holds their RLP.
            change
                .storage()
                .forEach(
                    (slot, value) -> {
                      if (value.isZero()) {
                        batch.removeStorage(change.accountHash(), slot);
                      } else {
                        batch.putStorage(change.accountHash(), slot, value);
                      }
                    });
          }
        });
    // Runs after the batch, once for each removed account.
    if (flat) {
      changes.accounts().entrySet().stream()
          .filter(account -> account.getValue().isEmpty())
          .forEach(account -> storage.deleteStorage(account.getKey()));
    }
  }

  private static StoredMerklePatriciaTrie<Bytes32, Bytes> trie(
      final NodeLoader loader, final Bytes32 root) {
    // Keys and values are already bytes, so both pass through unchanged.
    return new StoredMerklePatriciaTrie<>(loader, root, Function.identity(), Function.identity());
  }

  // -- Requests to peers, answered on this thread --

  private List<BlockHeader> headers(final long from, final long to)
      throws InterruptedException, ExecutionException {
    final List<BlockHeader> headers = new ArrayList<>();
    // A peer may answer with fewer headers; ask again from the first one missing.
    while (from + headers.size() <= to) {
      final long first = from + headers.size();
      final int count = (int) (to - first + 1);
      headers.addAll(
          send(
              "headers",
              to,
              () ->
                  new GetHeadersFromPeerTask(
                      first,
                      count,
                      0,
                      GetHeadersFromPeerTask.Direction.FORWARD,
                      0,
                      protocolSchedule)));
    }
    return headers;
  }

  private List<SyncBlock> bodies(final List<BlockHeader> headers)
      throws InterruptedException, ExecutionException {
    final List<SyncBlock> blocks = new ArrayList<>(headers.size());
    // Each request carries only the headers still without a body, and bodies are appended in the
    // order they arrive.
    while (blocks.size() < headers.size()) {
      final List<BlockHeader> remaining =
          List.copyOf(headers.subList(blocks.size(), headers.size()));
      blocks.addAll(
          send(
              "bodies",
              remaining.getLast().getNumber(),
              () -> new GetSyncBlockBodiesFromPeerTask(remaining, protocolSchedule)));
    }
    return blocks;
  }

  private Map<Hash, List<SyncTransactionReceipt>> receipts(final List<SyncBlock> blocks)
      throws InterruptedException, ExecutionException {
    final Map<Hash, List<SyncTransactionReceipt>> receipts = new HashMap<>();
    // A block with the empty receipts root has none to ask for.
    blocks.stream()
        .filter(block -> block.getHeader().getReceiptsRoot().equals(Hash.EMPTY_TRIE_HASH))
        .forEach(block -> receipts.put(block.getHash(), List.of()));
    List<SyncBlock> remaining =
        blocks.stream().filter(block -> !receipts.containsKey(block.getHash())).toList();
    List<SyncTransactionReceipt> partial = List.of();
    // Each round drops the fully answered blocks from the front and sends the receipts already
    // received for a partly answered block. Example: five blocks remain and the response completes
    // three and part of the fourth, so the next request holds two blocks plus the fourth's partial
    // receipts.
    while (!remaining.isEmpty()) {
      final GetSyncReceiptsFromPeerTask.Request request =
          new GetSyncReceiptsFromPeerTask.Request(List.copyOf(remaining), partial);
      final GetSyncReceiptsFromPeerTask.Response response =
          send(
              "receipts",
              remaining.getLast().getHeader().getNumber(),
              () -> new GetSyncReceiptsFromPeerTask(request, protocolSchedule, receiptEncoder));
      response
          .completeReceiptsByBlock()
          .forEach((block, list) -> receipts.put(block.getHash(), list));
      remaining = remaining.subList(response.completeCount(), remaining.size());
      partial = response.lastBlockPartialReceipts();
    }
    return receipts;
  }

  private <T> T send(final String name, final long highestBlock, final Supplier<PeerTask<T>> task)
      throws InterruptedException, ExecutionException {
    // The sender retries the task; get blocks the import thread, and a final failure reaches
    // follow as an ExecutionException.
    return sender
        .submitWithRetries(
            new PeerTaskRequest<>(task, SyncRequest.Priority.PIVOT, name, highestBlock))
        .get()
        .value();
  }
}
