package org.hyperledger.besu.datatypes;

/** The kinds of transaction, by their typed-envelope type byte. */
public enum TransactionType {
  /** Legacy transaction, no envelope. */
  FRONTIER,
  /** Type 2: with a fee market. */
  EIP1559,
  /** Type 4: carrying code delegations. */
  DELEGATE_CODE;

  /**
   * Tells whether transactions of this type carry code delegations.
   *
   * @return true for {@link #DELEGATE_CODE}
   */
  public boolean supportsDelegateCode() {
    return this == DELEGATE_CODE;
  }
}
