package org.hyperledger.besu.ethereum.eth.transactions;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.ethereum.core.Transaction;

/** A transaction offered to the pool. */
public final class PendingTransaction {

  private final Transaction transaction;

  /**
   * Wraps a transaction.
   *
   * @param transaction the signed transaction
   */
  public PendingTransaction(final Transaction transaction) {
    this.transaction = transaction;
  }

  /**
   * The wrapped transaction.
   *
   * @return the transaction
   */
  public Transaction getTransaction() {
    return transaction;
  }

  /**
   * The transaction's sender.
   *
   * @return the sender
   */
  public Address getSender() {
    return transaction.getSender();
  }

  /**
   * The transaction's nonce.
   *
   * @return the nonce
   */
  public long getNonce() {
    return transaction.getNonce();
  }

  /**
   * A one-line description for logs.
   *
   * @return hash, type, sender and nonce
   */
  public String toTraceLog() {
    return transaction.getHash()
        + " "
        + transaction.getType()
        + " from "
        + transaction.getSender()
        + " nonce "
        + transaction.getNonce();
  }
}
