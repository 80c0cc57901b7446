package org.hyperledger.besu.ethereum.eth.transactions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.ethereum.ProtocolContext;
import org.hyperledger.besu.ethereum.chain.BlockAddedEvent;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.worldstate.WorldStateQueryParams;
import org.hyperledger.besu.evm.account.Account;
import org.hyperledger.besu.evm.worldstate.WorldState;
import org.hyperledger.besu.plugin.services.TransactionPoolValidatorService;
import org.hyperledger.besu.plugin.services.txvalidator.PluginTransactionPoolValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction pool: takes the transactions peers send once the node is in sync, checks them
 * against the chain head and the delegation limits, and follows the chain as blocks are added.
 * Every add and every block runs on the pool's single worker thread, in arrival order.
 */
public final class TransactionPool {

  private static final Logger LOG = LoggerFactory.getLogger(TransactionPool.class);

  /** What exists once the pool is enabled. */
  private record Enabled(
      PendingTransactions pendingTransactions,
      DelegationLimits delegationLimits,
      PluginTransactionPoolValidator pluginValidator) {}

  private final ProtocolContext protocolContext;
  private final TransactionPoolValidatorService validatorService;
  private final Supplier<PendingTransactions> pendingTransactionsFactory;
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(Thread.ofPlatform().name("tx-pool").daemon().factory());
  private volatile Optional<Enabled> enabled = Optional.empty();

  /**
   * Creates a disabled pool.
   *
   * @param protocolContext the node's chain and world states
   * @param validatorService gives the plugins' validator
   * @param pendingTransactionsFactory makes the pending set when the pool is enabled
   */
  public TransactionPool(
      final ProtocolContext protocolContext,
      final TransactionPoolValidatorService validatorService,
      final Supplier<PendingTransactions> pendingTransactionsFactory) {
    this.protocolContext = protocolContext;
    this.validatorService = validatorService;
    this.pendingTransactionsFactory = pendingTransactionsFactory;
  }

  /**
   * Starts taking transactions and following the chain; call it once the node is in sync. Later
   * calls do nothing.
   */
  public synchronized void setEnabled() {
    if (enabled.isPresent()) {
      return;
    }
    final PendingTransactions pendingTransactions = pendingTransactionsFactory.get();
    enabled =
        Optional.of(
            new Enabled(
                pendingTransactions,
                new DelegationLimits(pendingTransactions, protocolContext),
                validatorService.createTransactionValidator()));
    protocolContext.getBlockchain().observeBlockAdded(this::onBlockAdded);
    LOG.info("Transaction pool enabled");
  }

  /**
   * Whether the pool takes transactions.
   *
   * @return true once {@link #setEnabled()} was called
   */
  public boolean isEnabled() {
    return enabled.isPresent();
  }

  /**
   * Offers transactions received from a peer, checked one by one on the worker thread.
   *
   * @param transactions the transactions
   * @return the outcome of each, in order; empty while the pool is disabled
   */
  public CompletableFuture<List<TransactionAddedResult>> addRemoteTransactions(
      final List<Transaction> transactions) {
    return CompletableFuture.supplyAsync(
        () ->
            enabled
                .map(pool -> transactions.stream().map(tx -> add(pool, tx)).toList())
                .orElse(List.of()),
        worker);
  }

  private TransactionAddedResult add(final Enabled pool, final Transaction transaction) {
    final PendingTransaction pendingTransaction = new PendingTransaction(transaction);
    final Optional<String> pluginRefusal =
        pool.pluginValidator().validateTransaction(transaction, false, false);
    final TransactionAddedResult result;
    if (pluginRefusal.isPresent()) {
      LOG.debug("Plugin refused {}: {}", transaction.getHash(), pluginRefusal.get());
      result = TransactionAddedResult.REJECTED_BY_PLUGIN;
    } else {
      final BlockHeader head = protocolContext.getBlockchain().getChainHeadHeader();
      final Address sender = transaction.getSender();
      result =
          readAccounts(head, Set.of(sender))
              .map(accounts -> Optional.ofNullable(accounts.get(sender)))
              .map(
                  account ->
                      transaction.getNonce() < account.map(Account::getNonce).orElse(0L)
                          ? TransactionAddedResult.NONCE_TOO_LOW
                          : pool.delegationLimits()
                              .addTransaction(pendingTransaction, account, head.getHash()))
              .orElse(TransactionAddedResult.INTERNAL_ERROR);
    }
    LOG.info("Transaction {}: {}", pendingTransaction.toTraceLog(), result);
    return result;
  }

  private void onBlockAdded(final BlockAddedEvent event) {
    // the chain calls on its importing thread; the pool's work is done on its own
    worker.execute(() -> enabled.ifPresent(pool -> blockAdded(pool, event)));
  }

  private void blockAdded(final Enabled pool, final BlockAddedEvent event) {
    final PendingTransactions pendingTransactions = pool.pendingTransactions();
    final List<Transaction> confirmed = new ArrayList<>();
    for (final var encoded : event.transactions()) {
      try {
        confirmed.add(Transaction.readFrom(encoded));
      } catch (final RLPException e) {
        LOG.debug("Skipping a transaction of block {}", event.header().toLogString(), e);
      }
    }
    // A confirmed transaction moves its sender's nonce, a delegation tuple its authority's.
    final Map<Address, Long> nonces = new HashMap<>();
    final Set<Address> touched = new HashSet<>();
    for (final Transaction transaction : confirmed) {
      nonces.merge(transaction.getSender(), transaction.getNonce() + 1, Math::max);
      touched.add(transaction.getSender());
      touched.addAll(PendingDelegations.authoritiesOf(transaction).keySet());
    }
    touched.removeIf(
        address -> pendingTransactions.getPendingTransactionsFor(address).pendingTransactions()
            .isEmpty());
    // The state of the block gives the exact nonces; without it, the confirmed ones set a floor.
    readAccounts(event.header(), touched)
        .ifPresent(
            accounts ->
                touched.forEach(
                    address ->
                        nonces.put(
                            address,
                            Optional.ofNullable(accounts.get(address))
                                .map(Account::getNonce)
                                .orElse(0L))));
    nonces.forEach(pendingTransactions::updateSenderNonce);
    pool.delegationLimits().blockAdded(event.header(), confirmed);
  }

  /**
   * Reads accounts in the state of a block, detached from it.
   *
   * @return the accounts that exist, by address, or empty if the state cannot be read
   */
  private Optional<Map<Address, Account>> readAccounts(
      final BlockHeader header, final Collection<Address> addresses) {
    if (addresses.isEmpty()) {
      return Optional.of(Map.of());
    }
    try {
      final var maybeWorldState =
          protocolContext
              .getWorldStateArchive()
              .getWorldState(WorldStateQueryParams.withBlockHeaderAndNoUpdateNodeHead(header));
      if (maybeWorldState.isEmpty()) {
        LOG.debug("World state of block {} unavailable", header.toLogString());
        return Optional.empty();
      }
      try (final WorldState worldState = (WorldState) maybeWorldState.get()) {
        final Map<Address, Account> accounts = new HashMap<>();
        for (final Address address : addresses) {
          Optional.ofNullable(worldState.get(address))
              .ifPresent(account -> accounts.put(address, DelegationLimits.detach(account)));
        }
        return Optional.of(accounts);
      }
    } catch (final RuntimeException e) {
      LOG.debug("Unable to read accounts at block {}", header.toLogString(), e);
      return Optional.empty();
    }
  }
}
