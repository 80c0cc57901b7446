package org.hyperledger.besu.evm.account;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Wei;

/** An account read from a world state. */
public interface Account extends AccountState {

  /**
   * The account's address.
   *
   * @return the address
   */
  Address getAddress();

  /**
   * The account's balance.
   *
   * @return the balance in wei
   */
  Wei getBalance();

  /**
   * The account's code, empty for an account without code.
   *
   * @return the code, or null when it is not known
   */
  Bytes getCode();
}
