/*
 * Seeds or checks the stored genesis when opened, then keeps the head header in a volatile field
 * that getters read without locking. appendBlock checks that a block extends that head, adds its
 * difficulty to the parent's stored total, writes header, total, body, receipts, transaction index
 * and head marker in one batch, and only then moves the field and tells observers. The unsafe
 * methods write header, total, body, index or marker batches for sync without that parent check.
 * Only appendBlock and unsafeSetChainHead move the head, both holding this object's lock.
 */
package org.hyperledger.besu.ethereum.chain;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockAccessList;
import org.hyperledger.besu.ethereum.core.SyncBlockWithReceipts;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.storage.StorageProvider;
import org.hyperledger.besu.ethereum.storage.keyvalue.KeyValueSegmentIdentifier;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.SegmentedKeyValueStorageTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chain in the blockchain segment of the node's database. Each key starts with a byte naming
 * what it holds: a header, total difficulty, body, receipts or block access list by block hash; a
 * canonical hash by number (8 bytes big-endian); a block hash and position by transaction hash; or
 * a named marker (chain head, sync floor, bodies from). Writes that change the head are
 * serialized; reads go to the database, except the head and genesis headers, kept in memory.
 */
public final class DefaultBlockchain implements MutableBlockchain {

  /**
   * Used only to report observers that throw during appendBlock.
   */
  private static final Logger LOG = LoggerFactory.getLogger(DefaultBlockchain.class);
  /**
   * Every key this class reads, writes or removes goes to this one segment.
   */
  private static final KeyValueSegmentIdentifier SEGMENT = KeyValueSegmentIdentifier.BLOCKCHAIN;

  /**
   * One-byte key prefixes keep the kinds of entry apart; changing a value leaves entries already
   * stored under the old prefix unreachable.
   */
  private static final byte HEADER = 1;
  private static final byte TOTAL_DIFFICULTY = 2;
  private static final byte BODY = 3;
  private static final byte RECEIPTS = 4;
  private static final byte ACCESS_LIST = 5;
  private static final byte CANONICAL_HASH = 6;
  private static final byte TRANSACTION_LOCATION = 7;
  private static final byte MARKER = 8;

  /**
   * Marker names, stored as their UTF-8 bytes after the MARKER prefix.
   */
  private static final Bytes CHAIN_HEAD = Bytes.wrap("chainHead".getBytes(UTF_8));
  private static final Bytes SYNC_FLOOR = Bytes.wrap("syncFloor".getBytes(UTF_8));
  private static final Bytes BODIES_FROM = Bytes.wrap("bodiesFrom".getBytes(UTF_8));

  private final SegmentedKeyValueStorage storage;
  private final BlockHeader genesis;
  private final List<BlockAddedObserver> observers = new CopyOnWriteArrayList<>();
  /**
   * Volatile so lock-free readers see the latest head; it is written only in the constructor and
   * in code holding this object's lock.
   */
  private volatile BlockHeader chainHead;

  /**
   * storage must be assigned before getBlockHashByNumber below, which reads it.
   */
  private DefaultBlockchain(final SegmentedKeyValueStorage storage, final SyncBlock genesisBlock) {
    this.storage = storage;
    final Optional<Hash> storedGenesis = getBlockHashByNumber(0);
    if (storedGenesis.isEmpty()) {
      final BlockHeader header = genesisBlock.getHeader();
      // Genesis header, total difficulty, body and head marker are committed in one batch, so
      // block 1 finds a parent total when appended.
      final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
      putHeader(transaction, header);
      // The genesis total difficulty is just its own difficulty, the start of every later sum.
      putTotalDifficulty(transaction, header.getHash(), header.getDifficulty());
      // The genesis body has no receipts; its transactions are indexed like an appended block's.
      putBody(transaction, new SyncBlockWithReceipts(genesisBlock, List.of()), true);
      putMarker(transaction, CHAIN_HEAD, header.getHash().getBytes());
      transaction.commit();
      this.genesis = header;
      this.chainHead = header;
      return;
    }
    // A stored block 0 with another hash means the database belongs to a different chain, so
    // opening fails rather than mixing the two.
    if (!storedGenesis.get().equals(genesisBlock.getHash())) {
      throw new IllegalStateException(
          "the database holds the chain of genesis block "
              + storedGenesis.get()
              + ", not "
              + genesisBlock.getHash());
    }
    // Taken from the argument, whose hash was just shown to match the stored block 0.
    this.genesis = genesisBlock.getHeader();
    // The marker holds the 32-byte head hash; a marker or header missing from storage fails the
    // open.
    this.chainHead =
        getMarker(CHAIN_HEAD)
            .flatMap(head -> getBlockHeader(Hash.wrap(Bytes32.wrap(head))))
            .orElseThrow(() -> new IllegalStateException("the stored chain head is missing"));
  }

  /**
   * Opens the chain in the node's database, storing the genesis block as block 0 and chain head
   * (with its difficulty as total difficulty) if the database holds no chain yet.
   *
   * @param storageProvider the node's database
   * @param genesisBlock the genesis block
   * @return the chain
   * @throws IllegalStateException if the database holds the chain of another genesis block
   */
  public static DefaultBlockchain create(
      final StorageProvider storageProvider, final SyncBlock genesisBlock) {
    return new DefaultBlockchain(
        storageProvider.getStorageBySegmentIdentifiers(List.of(SEGMENT)), genesisBlock);
  }

  @Override
  public long getChainHeadBlockNumber() {
    return chainHead.getNumber();
  }

  @Override
  public Hash getChainHeadHash() {
    return chainHead.getHash();
  }

  @Override
  public BlockHeader getChainHeadHeader() {
    return chainHead;
  }

  @Override
  public BlockHeader getGenesisBlockHeader() {
    return genesis;
  }

  @Override
  public Optional<BlockHeader> getBlockHeader(final Hash hash) {
    // Headers are stored as RLP and decoded on every read; only the head and genesis are held in
    // memory.
    return get(HEADER, hash.getBytes()).map(rlp -> BlockHeader.readFrom(RLP.input(rlp)));
  }

  @Override
  public Optional<BlockHeader> getBlockHeader(final long number) {
    return getBlockHashByNumber(number).flatMap(this::getBlockHeader);
  }

  @Override
  public Optional<Hash> getBlockHashByNumber(final long number) {
    // The key is CANONICAL_HASH then the number as 8 big-endian bytes, e.g. block 1 gives 0x06
    // followed by 00 00 00 00 00 00 00 01.
    return get(CANONICAL_HASH, Bytes.ofUnsignedLong(number))
        .map(hash -> Hash.wrap(Bytes32.wrap(hash)));
  }

  @Override
  public Optional<Difficulty> getTotalDifficultyByHash(final Hash hash) {
    return get(TOTAL_DIFFICULTY, hash.getBytes())
        .map(total -> Difficulty.of(UInt256.fromBytes(total)));
  }

  @Override
  public boolean blockIsOnCanonicalChain(final Hash hash) {
    // Finds the block's number from its stored header, then compares the canonical hash there;
    // false when the header is absent or the index has no entry, for example after
    // unsafeRemoveCanonicalIndexRange.
    return getBlockHeader(hash)
        .flatMap(header -> getBlockHashByNumber(header.getNumber()))
        .map(hash::equals)
        .orElse(false);
  }

  @Override
  public Optional<Long> getSyncFloor() {
    // Markers are written as 8-byte unsigned longs, which toLong reads back.
    return getMarker(SYNC_FLOOR).map(Bytes::toLong);
  }

  @Override
  public Optional<Long> getBodiesFrom() {
    return getMarker(BODIES_FROM).map(Bytes::toLong);
  }

  @Override
  public void observeBlockAdded(final BlockAddedObserver observer) {
    observers.add(observer);
  }

  @Override
  public void appendBlock(final SyncBlockWithReceipts block) {
    final BlockHeader header = block.getHeader();
    // The lock covers the parent check and the write only; observers run after it is released, on
    // the appending thread.
    synchronized (this) {
      // A local copy so the check and the total use the same head.
      final BlockHeader head = chainHead;
      // Throws IllegalArgumentException before any write if the block's parent is not the current
      // head.
      Preconditions.checkArgument(
          header.getParentHash().equals(head.getHash()),
          "block %s does not extend the chain head %s",
          header.toLogString(),
          head.toLogString());
      // The parent's stored total plus this block's difficulty, e.g. 100 and 2 give 102; a missing
      // parent total throws before anything is written.
      final Difficulty total =
          getTotalDifficultyByHash(head.getHash())
              .orElseThrow(() -> new IllegalStateException("no total difficulty for the head"))
              .add(header.getDifficulty());
      final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
      putHeader(transaction, header);
      putTotalDifficulty(transaction, header.getHash(), total);
      putBody(transaction, block, true);
      putMarker(transaction, CHAIN_HEAD, header.getHash().getBytes());
      transaction.commit();
      // Moved only after commit, so a reader never sees a head whose data is not yet stored.
      chainHead = header;
    }
    final BlockAddedEvent event =
        new BlockAddedEvent(header, block.getBlock().getBody().getEncodedTransactions());
    // Iterates a snapshot of the copy-on-write list; an observer added meanwhile is not called for
    // this block.
    for (final BlockAddedObserver observer : observers) {
      // one failing observer must neither fail the append nor keep the others uninformed
      try {
        observer.onBlockAdded(event);
      } catch (final RuntimeException e) {
        LOG.warn("A block-added observer failed on block {}", header.toLogString(), e);
      }
    }
  }

  /**
   * Also makes the header canonical at its number through putHeader, but leaves the head where it
   * is.
   */
  @Override
  public void unsafeStoreHeader(final BlockHeader header, final Difficulty totalDifficulty) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    putHeader(transaction, header);
    putTotalDifficulty(transaction, header.getHash(), totalDifficulty);
    transaction.commit();
  }

  /**
   * Shares the lock with appendBlock; the header need not extend the current head.
   */
  @Override
  public synchronized void unsafeSetChainHead(
      final BlockHeader header, final Difficulty totalDifficulty) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    putHeader(transaction, header);
    putTotalDifficulty(transaction, header.getHash(), totalDifficulty);
    putMarker(transaction, CHAIN_HEAD, header.getHash().getBytes());
    transaction.commit();
    chainHead = header;
  }

  @Override
  public void unsafeSetSyncFloor(final long number) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    putMarker(transaction, SYNC_FLOOR, Bytes.ofUnsignedLong(number));
    transaction.commit();
  }

  /**
   * Removes the entries from aboveNumber + 1 up to toNumber inclusive, e.g. (10, 13) removes 11,
   * 12 and 13; none when toNumber is not above aboveNumber. Headers and totals stay stored.
   */
  @Override
  public void unsafeRemoveCanonicalIndexRange(final long aboveNumber, final long toNumber) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    for (long number = aboveNumber + 1; number <= toNumber; number++) {
      transaction.remove(SEGMENT, key(CANONICAL_HASH, Bytes.ofUnsignedLong(number)));
    }
    transaction.commit();
  }

  /**
   * Stores headers and their canonical entries with no total difficulty.
   */
  @Override
  public void storeBlockHeaders(final List<BlockHeader> headers) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    headers.forEach(header -> putHeader(transaction, header));
    transaction.commit();
  }

  /**
   * Every header in the list gets the same total difficulty.
   */
  @Override
  public void storeBlockHeaders(final List<BlockHeader> headers, final Difficulty totalDifficulty) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    for (final BlockHeader header : headers) {
      putHeader(transaction, header);
      putTotalDifficulty(transaction, header.getHash(), totalDifficulty);
    }
    transaction.commit();
  }

  @Override
  public Difficulty unsafeStoreSyncTotalDifficulties(
      final long parentNumber, final Difficulty parentTotal, final long toNumber) {
    // Walks the canonical headers above the parent, adding each difficulty, e.g. parent total 50
    // and blocks 101 and 102 of difficulty 1 store 51 and 52 and return 52; returns parentTotal
    // unchanged when toNumber is not above parentNumber. A missing header throws before commit, so
    // none of the batch is written.
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    Difficulty total = parentTotal;
    for (long number = parentNumber + 1; number <= toNumber; number++) {
      // An effectively final copy of the loop variable for the exception lambda.
      final long missing = number;
      final BlockHeader header =
          getBlockHeader(number)
              .orElseThrow(
                  () -> new IllegalStateException("no canonical header at block " + missing));
      total = total.add(header.getDifficulty());
      putTotalDifficulty(transaction, header.getHash(), total);
    }
    transaction.commit();
    return total;
  }

  @Override
  public void unsafeStoreSyncBodiesAndReceipts(
      final List<SyncBlockWithReceipts> blocks, final boolean indexTransactions) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    blocks.forEach(block -> putBody(transaction, block, indexTransactions));
    transaction.commit();
  }

  @Override
  public void unsafeSetBodiesFrom(final long number) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    putMarker(transaction, BODIES_FROM, Bytes.ofUnsignedLong(number));
    transaction.commit();
  }

  @Override
  public void unsafeStoreSyncBlockAccessLists(final Map<Hash, SyncBlockAccessList> accessLists) {
    final SegmentedKeyValueStorageTransaction transaction = storage.startBatchTransaction();
    // Each access list is keyed by its block hash.
    accessLists.forEach(
        (hash, list) ->
            transaction.put(SEGMENT, key(ACCESS_LIST, hash.getBytes()), bytes(list.rlp())));
    transaction.commit();
  }

  // The header by hash and its hash as the canonical one at its number.
  private static void putHeader(
      final SegmentedKeyValueStorageTransaction transaction, final BlockHeader header) {
    // The canonical entry at this number is overwritten, so storing a header by this path makes it
    // the canonical one.
    final Bytes32 hash = header.getHash().getBytes();
    transaction.put(SEGMENT, key(HEADER, hash), bytes(RLP.encode(header::writeTo)));
    transaction.put(
        SEGMENT, key(CANONICAL_HASH, Bytes.ofUnsignedLong(header.getNumber())), bytes(hash));
  }

  private static void putTotalDifficulty(
      final SegmentedKeyValueStorageTransaction transaction,
      final Hash hash,
      final Difficulty total) {
    transaction.put(SEGMENT, key(TOTAL_DIFFICULTY, hash.getBytes()), bytes(total.toUInt256()));
  }

  // The body, the receipts as one RLP list of their items, and optionally each transaction's
  // block hash and position.
  private static void putBody(
      final SegmentedKeyValueStorageTransaction transaction,
      final SyncBlockWithReceipts block,
      final boolean indexTransactions) {
    final Bytes32 hash = block.getHash().getBytes();
    transaction.put(SEGMENT, key(BODY, hash), bytes(block.getBlock().getBody().getRlp()));
    // Each receipt's own encoding is written raw as an item of one outer RLP list.
    final Bytes receipts =
        RLP.encode(
            out ->
                out.writeList(
                    block.getReceipts(), (receipt, o) -> o.writeRaw(receipt.getRlpBytes())));
    transaction.put(SEGMENT, key(RECEIPTS, hash), bytes(receipts));
    if (!indexTransactions) {
      return;
    }
    // The key is the Keccak-256 of the encoded transaction, its hash; the value is the 32-byte
    // block hash then the index as 4 bytes, e.g. the third transaction ends in 00 00 00 02.
    final List<Bytes> transactions = block.getBlock().getBody().getEncodedTransactions();
    for (int i = 0; i < transactions.size(); i++) {
      transaction.put(
          SEGMENT,
          key(TRANSACTION_LOCATION, Hash.hash(transactions.get(i)).getBytes()),
          bytes(Bytes.concatenate(hash, Bytes.ofUnsignedInt(i))));
    }
  }

  private static void putMarker(
      final SegmentedKeyValueStorageTransaction transaction, final Bytes name, final Bytes value) {
    transaction.put(SEGMENT, key(MARKER, name), bytes(value));
  }

  private Optional<Bytes> getMarker(final Bytes name) {
    return get(MARKER, name);
  }

  private Optional<Bytes> get(final byte prefix, final Bytes suffix) {
    return storage.get(SEGMENT, key(prefix, suffix)).map(Bytes::wrap);
  }

  private static byte[] key(final byte prefix, final Bytes suffix) {
    // The prefix byte then the suffix, e.g. a header key is 1 + 32 = 33 bytes.
    return Bytes.concatenate(Bytes.of(prefix), suffix).toArrayUnsafe();
  }

  private static byte[] bytes(final Bytes value) {
    return value.toArrayUnsafe();
  }
}
