/*
 * Keeps pending transactions in two indexes that must agree: one by hash for duplicate checks and
 * the count, and one per sender by nonce for ordered reads and pruning. An add checks the hash,
 * then the account nonce, then the sender's nonce slot, and writes both maps only after all three
 * pass. Removals delete from both maps and drop a sender once its map is empty, so senders never
 * holds empty entries.
 */
package org.hyperledger.besu.ethereum.eth.transactions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.evm.account.Account;
import org.hyperledger.besu.evm.account.AccountState;

/**
 * Pending transactions kept per sender in nonce order, gaps allowed, one transaction per nonce.
 * Not thread-safe: the pool uses it from its worker thread only.
 */
public final class PerSenderPendingTransactions implements PendingTransactions {

  /** One sender's account nonce at the chain head and its transactions by nonce. */
  private static final class Sender {
    /**
     * Overwritten by each successful add and by updateSenderNonce, and only reported back by
     * getPendingTransactionsFor.
     */
    private long nonce;
    private final NavigableMap<Long, PendingTransaction> byNonce = new TreeMap<>();
  }

  private final Map<Address, Sender> senders = new HashMap<>();
  /**
   * Each entry here also sits in its sender's byNonce map, and size() counts this map.
   */
  private final Map<Hash, PendingTransaction> byHash = new HashMap<>();

  /** Creates an empty set. */
  public PerSenderPendingTransactions() {}

  @Override
  public TransactionAddedResult addTransaction(
      final PendingTransaction pendingTransaction, final Optional<Account> senderAccount) {
    final Transaction transaction = pendingTransaction.getTransaction();
    if (byHash.containsKey(transaction.getHash())) {
      return TransactionAddedResult.ALREADY_KNOWN;
    }
    // A sender with no account counts as nonce 0, so any nonce passes this check.
    final long accountNonce = senderAccount.map(AccountState::getNonce).orElse(0L);
    if (pendingTransaction.getNonce() < accountNonce) {
      return TransactionAddedResult.NONCE_TOO_LOW;
    }
    final Sender sender =
        senders.computeIfAbsent(pendingTransaction.getSender(), address -> new Sender());
    // A second transaction from the same sender with nonce 5 but a different hash is refused here,
    // and the first one stays.
    if (sender.byNonce.containsKey(pendingTransaction.getNonce())) {
      return TransactionAddedResult.NONCE_ALREADY_PENDING;
    }
    // The account nonce from the latest add replaces the stored one.
    sender.nonce = accountNonce;
    sender.byNonce.put(pendingTransaction.getNonce(), pendingTransaction);
    byHash.put(transaction.getHash(), pendingTransaction);
    return TransactionAddedResult.ADDED;
  }

  @Override
  public boolean containsTransaction(final Transaction transaction) {
    return byHash.containsKey(transaction.getHash());
  }

  @Override
  public int size() {
    return byHash.size();
  }

  @Override
  public SenderPendingTransactions getPendingTransactionsFor(final Address sender) {
    final Sender pending = senders.get(sender);
    // An unknown sender yields nonce 0 and an empty list, and the list is an unmodifiable copy
    // that later changes to the pool do not affect.
    return pending == null
        ? new SenderPendingTransactions(0, List.of())
        : new SenderPendingTransactions(pending.nonce, List.copyOf(pending.byNonce.values()));
  }

  @Override
  public void removeInvalidated(final List<PendingTransaction> invalidated) {
    for (final PendingTransaction pendingTransaction : invalidated) {
      // Only transactions still in byHash touch the sender map, so repeats in the list and
      // transactions already pruned are skipped.
      if (byHash.remove(pendingTransaction.getTransaction().getHash()) != null) {
        final Sender sender = senders.get(pendingTransaction.getSender());
        sender.byNonce.remove(pendingTransaction.getNonce());
        forgetIfEmpty(pendingTransaction.getSender(), sender);
      }
    }
  }

  @Override
  public void updateSenderNonce(final Address sender, final long accountNonce) {
    final Sender pending = senders.get(sender);
    if (pending == null) {
      return;
    }
    pending.nonce = accountNonce;
    // headMap excludes accountNonce, so with account nonce 7 the nonces up to 6 go and 7 stays.
    // The view is backed by byNonce, so the hashes are removed first and clearing the view then
    // removes those nonces from the sender.
    final Map<Long, PendingTransaction> below = pending.byNonce.headMap(accountNonce);
    below.values().forEach(tx -> byHash.remove(tx.getTransaction().getHash()));
    below.clear();
    forgetIfEmpty(sender, pending);
  }

  private void forgetIfEmpty(final Address address, final Sender sender) {
    if (sender.byNonce.isEmpty()) {
      senders.remove(address);
    }
  }
}
