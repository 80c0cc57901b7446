package org.hyperledger.besu.evm.account;

/** The state of an account that every view of it offers. */
public interface AccountState {

  /**
   * The number of transactions sent from the account, or of contracts it created.
   *
   * @return the nonce
   */
  long getNonce();
}
