package org.hyperledger.besu.ethereum.eth.transactions;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.ProtocolContext;
import org.hyperledger.besu.ethereum.chain.MutableBlockchain;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.ethereum.worldstate.WorldStateQueryParams;
import org.hyperledger.besu.evm.account.Account;
import org.hyperledger.besu.evm.account.AccountState;
import org.hyperledger.besu.evm.fluent.SimpleAccount;
import org.hyperledger.besu.evm.worldstate.CodeDelegationHelper;
import org.hyperledger.besu.evm.worldstate.WorldState;
import org.hyperledger.besu.plugin.services.worldstate.MutableWorldState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the incoming transactions against the delegations pending in the pool.
 *
 * <p>The following incoming transactions are rejected:
 *
 * <ol>
 *   <li>The incoming sender is delegated at the chain head and the incoming nonce is farther than
 *       the sender's nonce at the chain head.
 *   <li>The incoming sender signed a pending tuple in a transaction sent by another account, and
 *       the incoming nonce is farther than the sender's nonce at the chain head plus one.
 *   <li>The incoming sender has pending self-delegations, and the incoming nonce is consumed by one
 *       of them or is farther than the highest nonce allowed by the earliest one.
 *   <li>The incoming transaction has a delegation tuple of an authority that already has pending
 *       transactions not allowed once delegated.
 * </ol>
 *
 * <p>Object thread safety is provided by synchronizing the methods used to dialog with the pool.
 */
class DelegationLimits {
  private static final Logger LOG = LoggerFactory.getLogger(DelegationLimits.class);
  private final PendingTransactions pendingTransactions;
  private final ProtocolContext protocolContext;
  private final PendingDelegations pendingDelegations = new PendingDelegations();

  DelegationLimits(
      final PendingTransactions pendingTransactions, final ProtocolContext protocolContext) {
    this.pendingTransactions = pendingTransactions;
    this.protocolContext = protocolContext;
  }

  /**
   * Checks the incoming transaction against the delegation limits and, if no rule is violated,
   * adds it to the pool, tracking its delegations.
   *
   * @param validatedSenderAccount account of the incoming sender as read during the validation
   * @param validatedAtChainHead hash of the chain head the validation is performed against, if it
   *     equals the current chain head the given sender account is used, otherwise it is re-read
   *     from the current chain head state
   */
  synchronized TransactionAddedResult addTransaction(
      final PendingTransaction pendingTransaction,
      final Optional<Account> validatedSenderAccount,
      final Hash validatedAtChainHead) {

    final Optional<Account> maybeSenderAccount;
    // If the chain head has not moved since validation, the validated account is still current and
    // no world state read is needed.
    if (blockchain().getChainHeadHash().equals(validatedAtChainHead)) {
      maybeSenderAccount = validatedSenderAccount;
    } else {
      // the chain head moved on, the account must be read again
      // from the current chain head
      final Optional<Optional<Account>> reread =
          readSenderAtChainHead(pendingTransaction.getSender());
      // An empty outer Optional means the read failed. A missing account comes back as a present
      // outer Optional holding an empty inner one.
      if (reread.isEmpty()) {
        return TransactionAddedResult.INTERNAL_ERROR;
      }
      maybeSenderAccount = reread.get();
    }

    final Map<Address, NavigableSet<Long>> authorities =
        PendingDelegations.authoritiesOf(pendingTransaction.getTransaction());

    final var rejectReason = checkLimits(pendingTransaction, authorities, maybeSenderAccount);
    if (rejectReason != null) {
      return rejectReason;
    }

    final var addResult = pendingTransactions.addTransaction(pendingTransaction, maybeSenderAccount);

    // Add can succeed while the transaction is not in the pool afterwards. Tracking only
    // transactions still in the pool keeps the tracked set a subset of the pool, which the size
    // check below relies on.
    if (addResult.isSuccess()
        && pendingTransactions.containsTransaction(pendingTransaction.getTransaction())) {
      pendingDelegations.add(pendingTransaction.getTransaction(), authorities);
      // more tracked transactions than pending ones means some tracked ones have been dropped
      if (pendingDelegations.trackedTransactionCount() > pendingTransactions.size()) {
        forgetDroppedDelegations();
      }
    }
    return addResult;
  }

  /**
   * Reacts to a new block: purges the pending transactions of the accounts delegated by a
   * transaction confirmed in the block, that are no more allowed once such accounts have been
   * delegated, and forgets the delegations that are no more tracked in the pool.
   *
   * <p>For each authority that is delegated in the block's world state, its pending transactions
   * with a nonce higher than its account nonce are purged.
   */
  synchronized void blockAdded(
      final BlockHeader blockHeader, final List<Transaction> confirmedTransactions) {
    // Purge failures are only logged, so the forget step below always runs for each block.
    try {
      purgeDelegatedAuthorities(blockHeader, confirmedTransactions);
    } catch (final Exception e) {
      LOG.error(
          "Error purging the pending transactions of the accounts delegated by block {}",
          blockHeader.toLogString(),
          e);
    }
    forgetDroppedDelegations();
  }

  private void purgeDelegatedAuthorities(
      final BlockHeader blockHeader, final List<Transaction> confirmedTransactions) {

    // Only type-4 style transactions carry tuples. Authorities with no pending transactions are
    // skipped, so the world state is not opened when there is nothing to purge.
    final Set<Address> authoritiesWithPendingTxs = new HashSet<>();
    // check only the authorities that have pending transactions that can be invalidated,
    // otherwise there is nothing to purge
    confirmedTransactions.stream()
        .filter(tx -> tx.getType().supportsDelegateCode())
        .flatMap(tx -> PendingDelegations.authoritiesOf(tx).keySet().stream())
        .filter(
            authority ->
                !pendingTransactions.getPendingTransactionsFor(authority).pendingTransactions()
                    .isEmpty())
        .forEach(authoritiesWithPendingTxs::add);

    if (authoritiesWithPendingTxs.isEmpty()) {
      return;
    }

    final List<PendingTransaction> toPurge = new ArrayList<>();
    try {
      // The state is read at the given block header, not at the chain head, and the node head is
      // not updated.
      final Optional<MutableWorldState> maybeWorldState =
          protocolContext
              .getWorldStateArchive()
              .getWorldState(WorldStateQueryParams.withBlockHeaderAndNoUpdateNodeHead(blockHeader));
      if (maybeWorldState.isEmpty()) {
        LOG.atDebug()
            .setMessage("World state at {} unavailable, pending delegations are not checked")
            .addArgument(blockHeader::toLogString)
            .log();
        return;
      }
      // Try-with-resources closes the world state once the authorities have been checked.
      try (final WorldState worldState = (WorldState) maybeWorldState.get()) {
        for (final var authority : authoritiesWithPendingTxs) {
          final var account = worldState.get(authority);
          if (account != null && isDelegated(account)) {
            // a delegated authority keeps only its pending transactions up to its account nonce
            final List<PendingTransaction> pendingTxs =
                pendingTransactions.getPendingTransactionsFor(authority).pendingTransactions();
            // This walks back from the highest nonce and stops at the first one not above the
            // account nonce, so it relies on the list being in ascending nonce order. For example,
            // account nonce 5 and pending nonces 4, 5, 6, 7 purges 7 and 6.
            for (int i = pendingTxs.size() - 1;
                i >= 0 && pendingTxs.get(i).getNonce() > account.getNonce();
                i--) {
              toPurge.add(pendingTxs.get(i));
            }
          }
        }
      }
    } catch (final Exception e) {
      // Transactions collected before a failure stay in toPurge and are still removed below.
      LOG.error(
          "Error reading world state at {} to check the pending transactions of delegated accounts",
          blockHeader.toLogString(),
          e);
    }

    if (!toPurge.isEmpty()) {
      pendingTransactions.removeInvalidated(toPurge);
      LOG.atDebug()
          .setMessage("Purged {} pending transaction(s) of accounts delegated by the last block")
          .addArgument(toPurge::size)
          .log();
    }
  }

  private MutableBlockchain blockchain() {
    return protocolContext.getBlockchain();
  }

  /**
   * Retrieves the sender account from the chain head state.
   *
   * @param sender the sender address
   * @return {@code Optional.empty()} in case of internal error during the account retrieval,
   *     otherwise the return value is guaranteed to be non-empty.
   */
  private Optional<Optional<Account>> readSenderAtChainHead(final Address sender) {
    // orElseThrow turns a missing world state into an exception, which is caught below and
    // reported as an empty result.
    try (final WorldState worldState =
        (WorldState)
            protocolContext
                .getWorldStateArchive()
                .getWorldState(
                    WorldStateQueryParams.withBlockHeaderAndNoUpdateNodeHead(
                        blockchain().getChainHeadHeader()))
                .orElseThrow()) {
      // The account is detached so it stays usable after the world state is closed by the try
      // block.
      return Optional.of(Optional.ofNullable(worldState.get(sender)).map(DelegationLimits::detach));
    } catch (final Exception e) {
      LOG.debug(
          "Unable to read the sender {} at the chain head, the transaction is rejected",
          sender,
          e);
      return Optional.empty();
    }
  }

  /**
   * Returns a copy of the given account that does not depend on any world state, it retains only
   * the code if it is a delegated code.
   */
  static Account detach(final Account account) {
    final SimpleAccount copy =
        new SimpleAccount(account.getAddress(), account.getNonce(), account.getBalance());
    final Bytes code = account.getCode();
    if (code != null && CodeDelegationHelper.hasCodeDelegation(code)) {
      copy.setCode(code);
    }
    return copy;
  }

  /** Number of transactions having pending delegations tracked, for test usage. */
  @VisibleForTesting
  synchronized int trackedTransactionCount() {
    return pendingDelegations.trackedTransactionCount();
  }

  /** Removes from the tracked pending delegations the ones of transactions no more in the pool. */
  private void forgetDroppedDelegations() {
    // trackedTransactions returns a new list, so removing entries while streaming over it does not
    // touch the maps being iterated.
    pendingDelegations.trackedTransactions().stream()
        .filter(tx -> !pendingTransactions.containsTransaction(tx))
        .forEach(pendingDelegations::remove);
  }

  /**
   * Removes from the tracked pending delegations the ones of transactions delegating the given
   * authority that are no more in the pool.
   */
  private void forgetDroppedDelegationsOf(final Address authority) {
    pendingDelegations.transactionsFor(authority).stream()
        .filter(tx -> !pendingTransactions.containsTransaction(tx))
        .forEach(pendingDelegations::remove);
  }

  /**
   * Check all the delegation limits around the incoming pending transaction, considering the sender
   * account at chain head and the pending delegations of accounts involved in.
   *
   * @param incomingTx pending transaction to add
   * @param incomingTxAuthorities the authorities of the incoming transactions grouped by address,
   *     each one with the set of tuple nonces the authority signed for it
   * @param senderAccountAtChainHead the incoming sender account at the chain head the transaction
   *     is being validated or revalidated againts
   * @return null if no rule is violated, a TransactionAddedResult containing the reject reason,
   *     otherwise
   */
  private TransactionAddedResult checkLimits(
      final PendingTransaction incomingTx,
      final Map<Address, NavigableSet<Long>> incomingTxAuthorities,
      final Optional<Account> senderAccountAtChainHead) {

    final Address sender = incomingTx.getSender();
    final long incomingNonce = incomingTx.getNonce();
    // A sender with no account counts as nonce 0 and not delegated.
    final long senderNonceAtChainHead = senderAccountAtChainHead.map(AccountState::getNonce)
        .orElse(0L);
    final boolean senderIsDelegated = senderAccountAtChainHead.map(DelegationLimits::isDelegated)
        .orElse(false);

    // rule 1: a delegated sender is allowed nonces only up to its nonce at the chain head
    if (senderIsDelegated && incomingNonce > senderNonceAtChainHead) {
      return rejectNonceTooFar(incomingTx, senderNonceAtChainHead,
          "the sender is delegated");
    }

    // Stale entries for transactions already dropped from the pool are forgotten first, so they
    // cannot trigger rules 2 and 3.
    forgetDroppedDelegationsOf(sender);

    // rule 2: if the sender signed a pending delegation sent by another account, it is allowed
    // nonces only up to its nonce at the chain head plus one
    boolean senderHasAnotherSponsoredDelegation =
        pendingDelegations.hasSponsoredDelegation(sender, senderNonceAtChainHead);
    // With a chain head nonce of 5, nonces up to 6 are accepted.
    if (senderHasAnotherSponsoredDelegation && incomingNonce > senderNonceAtChainHead + 1) {
      return rejectNonceTooFar(incomingTx, senderNonceAtChainHead + 1,
          "the sender has a pending delegation sent by another account");
    }

    // needed to consider the tuple of the incoming self-delegation, if it has one with nonce 1 +
    // the incoming one, since it is not yet in the pool
    final List<PendingDelegations.SelfDelegation> selfDelegations =
        new ArrayList<>(pendingDelegations.pendingSelfDelegations(sender, senderNonceAtChainHead));
    // A tuple is only a self-delegation when its nonce is one above the transaction's nonce. The
    // incoming transaction is added here because it is not tracked yet.
    Optional.ofNullable(incomingTxAuthorities.get(sender))
        .flatMap(tupleNonces -> PendingDelegations.selfDelegationOf(incomingNonce, tupleNonces))
        .ifPresent(selfDelegations::add);

    if (!selfDelegations.isEmpty()) {
      // rule 3a: the incoming nonce must not be consumed by a pending self-delegation
      if (selfDelegations.stream().anyMatch(delegation -> delegation.consumes(incomingNonce))) {
        LOG.atTrace()
            .setMessage(
                "Drop transaction {} since its nonce is consumed by the pending delegation of the sender")
            .addArgument(incomingTx::toTraceLog)
            .log();
        return TransactionAddedResult.NONCE_ALREADY_CONSUMED_FOR_SENDER;
      }

      // rule 3b: the incoming nonce must not be higher than the highest one allowed by the
      // earliest pending self-delegation
      final var highestAllowedNonce =
          selfDelegations.stream()
              .min(Comparator.comparingLong(PendingDelegations.SelfDelegation::firstConsumedNonce))
              .orElseThrow()
              .highestAllowedNonce();
      if (incomingNonce > highestAllowedNonce) {
        return rejectNonceTooFar(incomingTx, highestAllowedNonce,
            "the sender is delegating itself");
      }

    }

    // rule 4: reject the incoming tx if any of its authorities already has pending transactions
    // that would not be allowed once delegated
    return checkAuthoritiesOfIncomingDelegation(incomingTx, incomingTxAuthorities);
  }

  /**
   * The log arguments are evaluated lazily, so toTraceLog only runs when trace logging is on.
   */
  private static TransactionAddedResult rejectNonceTooFar(final PendingTransaction incomingTx,
      final long highestAllowedNonce, final String reason) {
    LOG.atTrace()
        .setMessage("Drop transaction {} since {} and only nonce up to {} is allowed")
        .addArgument(incomingTx::toTraceLog)
        .addArgument(reason)
        .addArgument(highestAllowedNonce)
        .log();
    return TransactionAddedResult.NONCE_TOO_FAR_IN_FUTURE_FOR_SENDER;
  }

  private TransactionAddedResult checkAuthoritiesOfIncomingDelegation(
      final PendingTransaction incomingTx, final Map<Address, NavigableSet<Long>> authorities) {
    final Address sender = incomingTx.getSender();

    // The first authority found with disallowed pending transactions rejects the whole
    // transaction.
    for (final var authorityAndTupleNonces : authorities.entrySet()) {
      final var authority = authorityAndTupleNonces.getKey();
      final boolean authorityIsSender = authority.equals(sender);
      final var authorityPendingData = pendingTransactions.getPendingTransactionsFor(authority);
      final var authorityPendingTxs = authorityPendingData.pendingTransactions();
      // An authority with nothing pending cannot be invalidated by this delegation.
      if (authorityPendingTxs.isEmpty()) {
        continue;
      }
      final boolean authorityHasDisallowedPendingTxs;
      // For the sender, only a self-delegation formed by the incoming nonce counts. For example,
      // incoming nonce 3 with tuples {4, 5} consumes 4..5 and allows up to 6, so a pending
      // transaction with nonce 4 or 7 causes the reject.
      if (authorityIsSender) {
        authorityHasDisallowedPendingTxs =
            PendingDelegations.selfDelegationOf(
                incomingTx.getNonce(), authorityAndTupleNonces.getValue())
                .map(
                    selfDelegation ->
                        authorityPendingTxs.stream()
                            .anyMatch(
                                pendingTx ->
                                    selfDelegation.consumes(pendingTx.getNonce())
                                    || pendingTx.getNonce() > selfDelegation.highestAllowedNonce()))
                .orElse(false);
      } else {
        // disallowed when a tuple nonce is not below the authority's pool nonce and the authority
        // has pending transactions beyond the pool nonce plus one
        final long poolNonce = authorityPendingData.nonce();
        // The tailSet is inclusive, so it is non-empty when some tuple nonce is at least
        // poolNonce. For example, poolNonce 5 with tuples {3, 6} qualifies, and a pending nonce of
        // 7 is then disallowed.
        authorityHasDisallowedPendingTxs =
            !authorityAndTupleNonces.getValue().tailSet(poolNonce, true).isEmpty()
                && authorityPendingTxs.stream()
                .anyMatch(pendingTx -> pendingTx.getNonce() > poolNonce + 1);
      }

      if (authorityHasDisallowedPendingTxs) {
        LOG.atTrace()
            .setMessage(
                "Drop transaction {} since it delegates {}"
                    + " that has pending transactions that it would not be allowed to have once delegated")
            .addArgument(incomingTx::toTraceLog)
            .addArgument(authority)
            .log();
        return TransactionAddedResult.DELEGATION_AUTHORITY_HAS_PENDING_TRANSACTIONS;
      }
    }

    return null;
  }

  /**
   * Null code counts as not delegated.
   */
  private static boolean isDelegated(final Account account) {
    final Bytes code = account.getCode();
    return code != null && CodeDelegationHelper.hasCodeDelegation(code);
  }
}
