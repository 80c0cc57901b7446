package org.hyperledger.besu.ethereum.worldstate;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.hyperledger.besu.evm.account.Account;
import org.hyperledger.besu.evm.fluent.SimpleAccount;
import org.hyperledger.besu.evm.worldstate.WorldState;
import org.hyperledger.besu.plugin.services.worldstate.MutableWorldState;

/**
 * A read view of a saved world state. Accounts come back detached, with their code, so they stay
 * usable once the view is closed; the view itself refuses reads after close.
 */
final class StoredWorldState implements MutableWorldState, WorldState {

  private final Function<Hash, Optional<Bytes>> accounts;
  private final BiFunction<Hash, Hash, Optional<Bytes>> codes;
  private volatile boolean closed;

  /**
   * Creates the view.
   *
   * @param accounts the account RLP by account hash
   * @param codes the code by code hash and account hash
   */
  StoredWorldState(
      final Function<Hash, Optional<Bytes>> accounts,
      final BiFunction<Hash, Hash, Optional<Bytes>> codes) {
    this.accounts = accounts;
    this.codes = codes;
  }

  @Override
  public Account get(final Address address) {
    if (closed) {
      throw new IllegalStateException("the world state is closed");
    }
    final Hash accountHash = address.addressHash();
    return accounts
        .apply(accountHash)
        .map(rlp -> PatriciaTrieAccountValue.readFrom(RLP.input(rlp)))
        .map(value -> account(address, accountHash, value))
        .orElse(null);
  }

  private Account account(
      final Address address, final Hash accountHash, final PatriciaTrieAccountValue value) {
    final SimpleAccount account = new SimpleAccount(address, value.getNonce(), value.getBalance());
    account.setCode(
        codes
            .apply(value.getCodeHash(), accountHash)
            .orElseThrow(
                () ->
                    new IllegalStateException(
                        "missing code " + value.getCodeHash() + " of account " + address)));
    return account;
  }

  @Override
  public void close() {
    closed = true;
  }
}
