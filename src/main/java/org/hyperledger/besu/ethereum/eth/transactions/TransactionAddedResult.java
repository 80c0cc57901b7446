package org.hyperledger.besu.ethereum.eth.transactions;

/** The outcome of offering a transaction to the pool: added, or why it was not. */
public enum TransactionAddedResult {
  /** The transaction is now pending. */
  ADDED,
  /** The pool already holds this transaction. */
  ALREADY_KNOWN,
  /** The nonce is below the sender's nonce at the chain head. */
  NONCE_TOO_LOW,
  /** The pool already holds another transaction of the sender with this nonce. */
  NONCE_ALREADY_PENDING,
  /** A plugin validator refused the transaction. */
  REJECTED_BY_PLUGIN,
  /** The nonce is taken by a pending delegation the sender signed for itself. */
  NONCE_ALREADY_CONSUMED_FOR_SENDER,
  /** The nonce is beyond what the sender's delegations allow. */
  NONCE_TOO_FAR_IN_FUTURE_FOR_SENDER,
  /** The transaction delegates an account whose pending transactions would then be invalid. */
  DELEGATION_AUTHORITY_HAS_PENDING_TRANSACTIONS,
  /** The sender's state could not be read. */
  INTERNAL_ERROR;

  /**
   * Whether the transaction was added.
   *
   * @return true for {@link #ADDED}
   */
  public boolean isSuccess() {
    return this == ADDED;
  }
}
