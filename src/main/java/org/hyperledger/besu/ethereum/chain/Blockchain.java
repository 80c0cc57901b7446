package org.hyperledger.besu.ethereum.chain;

import java.util.Optional;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;

/** A read view of the node's chain: headers by hash and number, the head and the sync markers. */
public interface Blockchain {

  /** The number of the chain head. */
  long getChainHeadBlockNumber();

  /** The hash of the chain head. */
  Hash getChainHeadHash();

  /** The header of the chain head. */
  BlockHeader getChainHeadHeader();

  /** The header of block 0. */
  BlockHeader getGenesisBlockHeader();

  /**
   * A stored header, canonical or not.
   *
   * @param hash the block hash
   * @return the header, or empty if it is not stored
   */
  Optional<BlockHeader> getBlockHeader(Hash hash);

  /**
   * The canonical header at a number.
   *
   * @param number the block number
   * @return the header, or empty if the canonical index has no entry there
   */
  Optional<BlockHeader> getBlockHeader(long number);

  /**
   * The canonical hash at a number.
   *
   * @param number the block number
   * @return the hash, or empty if the canonical index has no entry there
   */
  Optional<Hash> getBlockHashByNumber(long number);

  /**
   * The stored total difficulty of a block.
   *
   * @param hash the block hash
   * @return the total difficulty, or empty if none is stored
   */
  Optional<Difficulty> getTotalDifficultyByHash(Hash hash);

  /**
   * Whether a block is the canonical one at its number.
   *
   * @param hash the block hash
   * @return true if its header is stored and the canonical index holds its hash
   */
  boolean blockIsOnCanonicalChain(Hash hash);

  /** The lowest block the sync started from; the data below it may be absent. */
  Optional<Long> getSyncFloor();

  /** The lowest block from which bodies and receipts are stored, empty if unknown. */
  Optional<Long> getBodiesFrom();

  /**
   * Calls the observer after each block appended at the head, on the appending thread.
   *
   * @param observer the observer
   */
  void observeBlockAdded(BlockAddedObserver observer);
}
