package org.hyperledger.besu.ethereum.chain;

import java.util.List;
import java.util.Map;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.core.SyncBlockAccessList;
import org.hyperledger.besu.ethereum.core.SyncBlockWithReceipts;

/**
 * The node's chain with its writes: appending a full block at the head, and the sync's writes,
 * named unsafe because they trust the caller to keep the chain consistent.
 */
public interface MutableBlockchain extends Blockchain {

  /**
   * Stores a block with its receipts as the new chain head, with its canonical index entry, its
   * transactions indexed and its total difficulty (the head's plus its own), then tells the
   * observers.
   *
   * @param block the block, whose parent must be the chain head
   * @throws IllegalArgumentException if the block's parent is not the chain head
   */
  void appendBlock(SyncBlockWithReceipts block);

  /**
   * Stores a trusted header with its total difficulty and canonical index entry.
   *
   * @param header the header
   * @param totalDifficulty its total difficulty
   */
  void unsafeStoreHeader(BlockHeader header, Difficulty totalDifficulty);

  /**
   * Makes a header the chain head, storing it with its total difficulty and canonical index entry.
   * The index above it is left as it is.
   *
   * @param header the new head
   * @param totalDifficulty its total difficulty
   */
  void unsafeSetChainHead(BlockHeader header, Difficulty totalDifficulty);

  /**
   * Records the lowest block the sync started from.
   *
   * @param number the block number
   */
  void unsafeSetSyncFloor(long number);

  /**
   * Removes the canonical index entries above a block, which keeps its own entry.
   *
   * @param aboveNumber the block whose entry stays; the removal starts just above it
   * @param toNumber the last number removed, inclusive
   */
  void unsafeRemoveCanonicalIndexRange(long aboveNumber, long toNumber);

  /**
   * Stores headers, each with its canonical index entry, in one commit.
   *
   * @param headers the headers
   */
  void storeBlockHeaders(List<BlockHeader> headers);

  /**
   * Stores headers, each with its canonical index entry and the same total difficulty, in one
   * commit.
   *
   * @param headers the headers
   * @param totalDifficulty the total difficulty stored for every header
   */
  void storeBlockHeaders(List<BlockHeader> headers, Difficulty totalDifficulty);

  /**
   * Sums the difficulties of the canonical headers above a block and stores each total, in one
   * commit.
   *
   * @param parentNumber the block whose total is known
   * @param parentTotal its total difficulty
   * @param toNumber the last block whose total is stored, inclusive
   * @return the total difficulty at {@code toNumber}
   * @throws IllegalStateException if a canonical header in the range is not stored
   */
  Difficulty unsafeStoreSyncTotalDifficulties(
      long parentNumber, Difficulty parentTotal, long toNumber);

  /**
   * Stores the bodies and receipts of blocks whose headers are stored, in one commit.
   *
   * @param blocks the blocks with their receipts
   * @param indexTransactions whether to index each transaction hash to its block
   */
  void unsafeStoreSyncBodiesAndReceipts(
      List<SyncBlockWithReceipts> blocks, boolean indexTransactions);

  /**
   * Records the lowest block from which bodies and receipts are stored.
   *
   * @param number the block number
   */
  void unsafeSetBodiesFrom(long number);

  /**
   * Stores raw block access lists, in one commit.
   *
   * @param accessLists the lists by block hash
   */
  void unsafeStoreSyncBlockAccessLists(Map<Hash, SyncBlockAccessList> accessLists);
}
