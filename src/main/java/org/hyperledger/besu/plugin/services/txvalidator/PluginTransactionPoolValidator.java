package org.hyperledger.besu.plugin.services.txvalidator;

import java.util.Optional;

import org.hyperledger.besu.ethereum.core.Transaction;

/** A plugin's check of transactions entering the pool. */
@FunctionalInterface
public interface PluginTransactionPoolValidator {

  /** Lets every transaction pass. */
  PluginTransactionPoolValidator VALIDATE_ALL =
      (transaction, isLocal, hasPriority) -> Optional.empty();

  /**
   * Checks a transaction before the pool takes it.
   *
   * @param transaction the transaction
   * @param isLocal whether it was submitted to this node rather than received from a peer
   * @param hasPriority whether its sender is one the pool favours
   * @return why the transaction is refused, or empty if it may enter the pool
   */
  Optional<String> validateTransaction(
      Transaction transaction, boolean isLocal, boolean hasPriority);
}
