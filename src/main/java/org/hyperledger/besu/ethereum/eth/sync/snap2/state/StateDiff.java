/*
 * Folds block access lists into one record of final changes per account, keyed by account hash.
 * add takes each account's latest final changes from BlockAccessListChanges, skips accounts with
 * none, and overwrites whatever nonce, balance, code and slot values are present, so a later call
 * wins over an earlier one field by field. Fields never set stay null and read back as empty
 * Optionals. Storage values are keyed by slot hash.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.Collections;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessListChanges;

/**
 * State changes distilled from block access lists: per account, the latest final nonce, balance
 * and code, plus storage slot values by slot hash.
 */
public final class StateDiff {

  /**
   * TreeMap keeps accounts in ascending hash order, which callers of accounts() iterate in.
   */
  private final TreeMap<Bytes32, AccountChange> accounts = new TreeMap<>();

  /** Distills {@code blockAccessList} into the diff. */
  public void add(final BlockAccessList blockAccessList) {
    for (final BlockAccessListChanges.AccountFinalChanges changes :
        BlockAccessListChanges.latestChanges(blockAccessList)) {
      if (!changes.hasAnyChange()) {
        continue;
      }
      final Bytes32 accountHash = changes.address().addressHash().getBytes();
      // The first change for an account creates its record; later lists merge into that same
      // record.
      final AccountChange account = accounts.computeIfAbsent(accountHash, AccountChange::new);
      changes.nonce().ifPresent(nonce -> account.nonce = nonce);
      changes.balance().ifPresent(balance -> account.balance = balance);
      // The code is kept through copy() rather than the reference from the access list.
      changes.code().ifPresent(code -> account.code = code.copy());
      for (final BlockAccessListChanges.StorageFinalChange slot : changes.storageChanges()) {
        // A slot changed again later overwrites its earlier value; a zero value is stored, not
        // dropped, and means the slot is cleared.
        account.storage.put(slot.slot().getSlotHash().getBytes(), slot.value());
      }
    }
  }

  /** Accounts by account hash. */
  public NavigableMap<Bytes32, AccountChange> accounts() {
    // A read-only view, not a copy, so it reflects later add calls.
    return Collections.unmodifiableNavigableMap(accounts);
  }

  public static final class AccountChange {

    private final Bytes32 accountHash;
    /**
     * Null until some list sets it; nonce() turns null into an empty Optional.
     */
    private Long nonce;
    private Wei balance;
    private Bytes code;
    private final TreeMap<Bytes32, UInt256> storage = new TreeMap<>();

    AccountChange(final Bytes32 accountHash) {
      this.accountHash = accountHash;
    }

    public Bytes32 accountHash() {
      return accountHash;
    }

    public Optional<Long> nonce() {
      return Optional.ofNullable(nonce);
    }

    public Optional<Wei> balance() {
      return Optional.ofNullable(balance);
    }

    public Optional<Bytes> code() {
      return Optional.ofNullable(code);
    }

    /** Slot hash to value; zero means cleared. */
    public NavigableMap<Bytes32, UInt256> storage() {
      return Collections.unmodifiableNavigableMap(storage);
    }
  }
}
