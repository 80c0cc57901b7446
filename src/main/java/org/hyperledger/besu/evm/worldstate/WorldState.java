package org.hyperledger.besu.evm.worldstate;

import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.evm.account.Account;

/** A read view of the accounts of a world state, to be closed after use. */
public interface WorldState extends AutoCloseable {

  /**
   * The account at an address.
   *
   * @param address the address
   * @return the account, or null when the world state has none at this address
   */
  Account get(Address address);

  /** Releases the view; it can no longer be read. */
  @Override
  void close();
}
