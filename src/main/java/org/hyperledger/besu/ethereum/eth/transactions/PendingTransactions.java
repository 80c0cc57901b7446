package org.hyperledger.besu.ethereum.eth.transactions;

import java.util.List;
import java.util.Optional;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.evm.account.Account;

/** The transactions pending in the pool, grouped by sender. */
public interface PendingTransactions {

  /**
   * What the pool holds of one sender.
   *
   * @param nonce the sender's account nonce at the chain head, as the pool last saw it (0 when the
   *     pool holds nothing of the sender)
   * @param pendingTransactions the sender's pending transactions, ascending by nonce
   */
  record SenderPendingTransactions(long nonce, List<PendingTransaction> pendingTransactions) {}

  /**
   * Adds a transaction whose sender is read at the chain head.
   *
   * @param pendingTransaction the transaction
   * @param senderAccount the sender's account at the chain head, empty if it has none
   * @return {@link TransactionAddedResult#ADDED}, or why it was not added
   */
  TransactionAddedResult addTransaction(
      PendingTransaction pendingTransaction, Optional<Account> senderAccount);

  /**
   * Whether the transaction is pending.
   *
   * @param transaction the transaction
   * @return true if the pool holds it
   */
  boolean containsTransaction(Transaction transaction);

  /**
   * The number of pending transactions.
   *
   * @return the count
   */
  int size();

  /**
   * What the pool holds of a sender.
   *
   * @param sender the sender
   * @return its account nonce and pending transactions
   */
  SenderPendingTransactions getPendingTransactionsFor(Address sender);

  /**
   * Drops transactions that can no longer be included.
   *
   * @param invalidated the transactions to drop
   */
  void removeInvalidated(List<PendingTransaction> invalidated);

  /**
   * Records a sender's account nonce at a new chain head and drops its pending transactions below
   * it, which the chain has confirmed or made void.
   *
   * @param sender the sender
   * @param accountNonce its account nonce at the new chain head
   */
  void updateSenderNonce(Address sender, long accountNonce);
}
