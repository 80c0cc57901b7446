package org.hyperledger.besu.ethereum.eth.transactions;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.ChainId;
import org.hyperledger.besu.ethereum.core.Transaction;

/** Tracks the pending transactions carrying delegation tuples, indexed by authority. */
class PendingDelegations {

  /**
   * The sender is stored so sponsored tuples can be told apart from self-signed ones.
   */
  private record DelegationTx(
      Transaction transaction, Address sender, NavigableSet<Long> tupleNonces) {}

  /**
   * The two maps are kept in step: every hash in authoritiesByTx has an entry under each of its
   * authorities here. Authority maps are removed as soon as they become empty.
   */
  private final Map<Address, Map<Hash, DelegationTx>> txsByAuthority = new HashMap<>();
  private final Map<Hash, Set<Address>> authoritiesByTx = new HashMap<>();

  /** Tracks the pending delegations of the given transaction. */
  synchronized void add(
      final Transaction transaction, final Map<Address, NavigableSet<Long>> authorities) {
    // Transactions without applicable tuples are never tracked, so they add nothing to
    // trackedTransactionCount.
    if (authorities.isEmpty()) {
      return;
    }
    final Hash hash = transaction.getHash();
    authoritiesByTx.put(hash, Set.copyOf(authorities.keySet()));
    // The tuple nonce sets are stored as passed, not copied, so the caller must not change them
    // afterwards.
    authorities.forEach(
        (authority, tupleNonces) ->
            txsByAuthority
                .computeIfAbsent(authority, k -> new HashMap<>())
                .put(
                    hash,
                    new DelegationTx(transaction, transaction.getSender(), tupleNonces)));
  }

  /** Forgets the pending delegations of the given transaction. */
  synchronized void remove(final Transaction transaction) {
    final Hash hash = transaction.getHash();
    final Set<Address> authorities = authoritiesByTx.remove(hash);
    // An untracked or already removed transaction is a no-op, so removing it twice is harmless.
    if (authorities == null) {
      return;
    }
    authorities.forEach(
        authority -> {
          final Map<Hash, DelegationTx> authorityTxs = txsByAuthority.get(authority);
          if (authorityTxs != null) {
            authorityTxs.remove(hash);
            if (authorityTxs.isEmpty()) {
              txsByAuthority.remove(authority);
            }
          }
        });
  }

  /** The pending transactions having pending delegations for the given authority. */
  synchronized List<Transaction> transactionsFor(final Address authority) {
    return txsByAuthority.getOrDefault(authority, Map.of()).values().stream()
        .map(DelegationTx::transaction)
        .toList();
  }

  /** All the pending transactions having pending delegations. */
  synchronized List<Transaction> trackedTransactions() {
    // A transaction with several authorities appears under each of them, hence distinct.
    return txsByAuthority.values().stream()
        .flatMap(authorityTxs -> authorityTxs.values().stream())
        .map(DelegationTx::transaction)
        .distinct()
        .toList();
  }

  /** Total number of transactions having pending delegations. */
  synchronized int trackedTransactionCount() {
    // There is one key per tracked transaction, whatever its number of authorities.
    return authoritiesByTx.size();
  }

  /** True if the given authority has a pending tuple with nonce >= the given one sent by another account. */
  synchronized boolean hasSponsoredDelegation(final Address authority, final long currentNonce) {
    // A tuple nonce below the authority's current nonce can no longer apply, so only ceiling
    // matches count.
    return txsByAuthority.getOrDefault(authority, Map.of()).values().stream()
        .anyMatch(
            delegationTx ->
                !delegationTx.sender().equals(authority)
                    && delegationTx.tupleNonces().ceiling(currentNonce) != null);
  }

  /** A consecutive range of pending tuple nonces of the signer, assuming also sender = signer. */
  record SelfDelegation(long firstConsumedNonce, long lastConsumedNonce) {

    boolean consumes(final long nonce) {
      return nonce >= firstConsumedNonce && nonce <= lastConsumedNonce;
    }

    /** The nonce right after the last consumed one. */
    long highestAllowedNonce() {
      return lastConsumedNonce + 1;
    }
  }

  /**
   * The self delegation that would be formed if the transaction of transactionNonce has one tuple
   * nonce equals to its nonce + 1.
   */
  static Optional<SelfDelegation> selfDelegationOf(
      final long transactionNonce, final NavigableSet<Long> senderTupleNonces) {
    // authoritiesOf drops Long.MAX_VALUE, so last stops at Long.MAX_VALUE - 1 at most, and neither
    // last + 1 nor highestAllowedNonce overflows. For example, nonce 4 with tuples {5, 6, 8} gives
    // the range 5..6 and allows up to 7.
    if (transactionNonce >= 0
        && transactionNonce < Long.MAX_VALUE - 1
        && senderTupleNonces.contains(transactionNonce + 1)) {
      final long first = transactionNonce + 1;
      long last = first;
      while (senderTupleNonces.contains(last + 1)) {
        last++;
      }
      return Optional.of(new SelfDelegation(first, last));
    }
    return Optional.empty();
  }

  /**
   * The self delegations of the pending transactions sent by the given authority with nonce not
   * lower than the given one, sorted by their first consumed nonce.
   */
  synchronized List<SelfDelegation> pendingSelfDelegations(
      final Address authority, final long currentNonce) {
    // Only self-sent transactions not yet below the current nonce are considered. Older ones are
    // already on chain.
    return txsByAuthority.getOrDefault(authority, Map.of()).values().stream()
        .filter(delegationTx -> delegationTx.sender().equals(authority))
        .filter(delegationTx -> delegationTx.transaction().getNonce() >= currentNonce)
        .map(
            delegationTx ->
                selfDelegationOf(
                    delegationTx.transaction().getNonce(), delegationTx.tupleNonces()))
        .flatMap(Optional::stream)
        .sorted(Comparator.comparingLong(SelfDelegation::firstConsumedNonce))
        .toList();
  }

  /**
   * The authorities of the given transaction grouped by address, each one with the set of tuple
   * nonces the authority signed for it.
   */
  static Map<Address, NavigableSet<Long>> authoritiesOf(final Transaction transaction) {
    // The result is empty when the transaction has no delegation list. Duplicate tuple nonces of
    // one authority collapse into a single entry.
    final Map<Address, NavigableSet<Long>> tupleNoncesByAuthority = new HashMap<>();
    transaction
        .getCodeDelegationList()
        .ifPresent(
            codeDelegations ->
                codeDelegations.stream()
                    .filter(
                        codeDelegation ->
                            codeDelegation.nonce() >= 0 && codeDelegation.nonce() != Long.MAX_VALUE)
                    // the tuple is applicable only if the chain id is 0 or the same as its tx
                    .filter(
                        codeDelegation ->
                            isChainIdApplicable(
                                ChainId.fromCodeDelegation(codeDelegation), transaction))
                    .forEach(
                        codeDelegation ->
                            codeDelegation
                                .authorizer()
                                .ifPresent(
                                    authority ->
                                        tupleNoncesByAuthority
                                            .computeIfAbsent(authority, k -> new TreeSet<>())
                                            .add(codeDelegation.nonce()))));
    return tupleNoncesByAuthority;
  }

  private static boolean isChainIdApplicable(
      final ChainId tupleChainId, final Transaction transaction) {
    return tupleChainId.isZero() || tupleChainId.equals(transaction.getChainIdentifier());
  }
}
