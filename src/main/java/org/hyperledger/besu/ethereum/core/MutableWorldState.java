package org.hyperledger.besu.ethereum.core;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.evm.worldstate.WorldUpdater;

/** A world state at one state root, which code is run against. */
public interface MutableWorldState {

  /**
   * The root of the account trie of this state.
   *
   * @return the state root
   */
  Hash rootHash();

  /**
   * The accounts of this state, as the code being run sees them.
   *
   * @return the updater
   */
  WorldUpdater updater();
}
