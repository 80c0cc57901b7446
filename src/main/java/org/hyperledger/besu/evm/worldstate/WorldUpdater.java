package org.hyperledger.besu.evm.worldstate;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.evm.account.Account;

/** The accounts of a world state, as the code being run sees them. */
@FunctionalInterface
public interface WorldUpdater {

  /**
   * The account at an address.
   *
   * @param address the address
   * @return the account, or null when the world state has none at this address
   */
  Account get(Address address);
}
