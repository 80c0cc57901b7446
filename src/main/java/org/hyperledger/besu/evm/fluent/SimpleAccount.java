package org.hyperledger.besu.evm.fluent;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.evm.account.Account;

/** An account held in memory, tied to no world state. It has no code until one is set. */
public class SimpleAccount implements Account {

  private final Address address;
  private final long nonce;
  private final Wei balance;
  private Bytes code = Bytes.EMPTY;

  /**
   * Creates an account without code.
   *
   * @param address the address
   * @param nonce the nonce
   * @param balance the balance
   */
  public SimpleAccount(final Address address, final long nonce, final Wei balance) {
    this.address = address;
    this.nonce = nonce;
    this.balance = balance;
  }

  @Override
  public Address getAddress() {
    return address;
  }

  @Override
  public long getNonce() {
    return nonce;
  }

  @Override
  public Wei getBalance() {
    return balance;
  }

  @Override
  public Bytes getCode() {
    return code;
  }

  /**
   * Replaces the account's code.
   *
   * @param code the new code
   */
  public void setCode(final Bytes code) {
    this.code = code;
  }
}
