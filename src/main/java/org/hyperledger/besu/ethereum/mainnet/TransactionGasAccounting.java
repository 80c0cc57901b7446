package org.hyperledger.besu.ethereum.mainnet;

import org.immutables.value.Value;

/** The gas figures of one transaction once it has run, from which its gas used is settled. */
@Value.Immutable
public abstract class TransactionGasAccounting {

  /**
   * The gas limit the transaction declared.
   *
   * @return the transaction gas limit
   */
  public abstract long txGasLimit();

  /**
   * The gas left unspent when execution ended.
   *
   * @return the remaining gas
   */
  public abstract long remainingGas();

  /**
   * The gas set aside for state growth that execution had not drawn on.
   *
   * @return the state gas reservoir left
   */
  public abstract long stateGasReservoir();

  /**
   * The gas charged for state growth.
   *
   * @return the state gas used
   */
  public abstract long stateGasUsed();

  /**
   * The gas given back to the sender as a refund.
   *
   * @return the refunded gas
   */
  public abstract long refundedGas();

  /**
   * The least gas the transaction is charged, whatever execution used.
   *
   * @return the floor cost
   */
  public abstract long floorCost();

  /**
   * Whether execution ran past the gas limit allowed for execution.
   *
   * @return {@code true} if the execution gas limit was exceeded
   */
  public abstract boolean executionGasLimitExceeded();
}
