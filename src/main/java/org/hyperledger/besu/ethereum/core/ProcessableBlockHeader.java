/*
 * Keeps header values given once through the protected constructor and returns them through plain
 * getters, computing and checking nothing. Subclasses read the protected fields directly.
 */
package org.hyperledger.besu.ethereum.core;

import java.util.Optional;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;

/** The header fields of a block that are known before its transactions are executed. */
public class ProcessableBlockHeader {

  /**
   * Final, so a header never changes after it is built; protected, so subclasses reach the fields
   * without the getters.
   */
  protected final Hash parentHash;
  protected final Address coinbase;
  protected final Difficulty difficulty;
  protected final long number;
  protected final long gasLimit;
  protected final long timestamp;
  /**
   * Optional because a header may lack a base fee or a parent beacon block root; the getters
   * return these Optionals as stored.
   */
  protected final Optional<Wei> baseFee;
  protected final Hash mixHash;
  protected final Optional<Hash> parentBeaconBlockRoot;

  /**
   * Each argument is stored unchecked, so a null or negative value passes straight through to the
   * getters.
   */
  protected ProcessableBlockHeader(
      final Hash parentHash,
      final Address coinbase,
      final Difficulty difficulty,
      final long number,
      final long gasLimit,
      final long timestamp,
      final Optional<Wei> baseFee,
      final Hash mixHash,
      final Optional<Hash> parentBeaconBlockRoot) {
    this.parentHash = parentHash;
    this.coinbase = coinbase;
    this.difficulty = difficulty;
    this.number = number;
    this.gasLimit = gasLimit;
    this.timestamp = timestamp;
    this.baseFee = baseFee;
    this.mixHash = mixHash;
    this.parentBeaconBlockRoot = parentBeaconBlockRoot;
  }

  public Hash getParentHash() {
    return parentHash;
  }

  public Address getCoinbase() {
    return coinbase;
  }

  public Difficulty getDifficulty() {
    return difficulty;
  }

  public long getNumber() {
    return number;
  }

  public long getGasLimit() {
    return gasLimit;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Optional<Wei> getBaseFee() {
    return baseFee;
  }

  public Optional<Hash> getParentBeaconBlockRoot() {
    return parentBeaconBlockRoot;
  }
}
