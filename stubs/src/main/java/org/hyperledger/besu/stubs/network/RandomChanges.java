// Stand-in: part of the Ethereum network around the node. Makes up what happens to the state in
// each block of the stand-in chain, from a seeded random source, in place of executed transactions.
package org.hyperledger.besu.stubs.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.config.GenesisAccount;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.AccountChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.BalanceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.CodeChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.NonceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.SlotChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.StorageChange;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;

/**
 * Draws each block's changes as a block access list: balances, nonces and storage slots of
 * existing accounts, new accounts and contracts, delegations, and reads. The changes are made at
 * the access indexes 0 (before the block's transactions) and n + 1 (after its n transactions);
 * some fields change at both, the later value being the final one. Reserved accounts are left
 * alone.
 */
final class RandomChanges {

  private static final int BEFORE = 0;
  private static final Bytes DELEGATION_PREFIX = Bytes.fromHexString("0xef0100");

  private final Random random;
  private final StateStore state;
  private final Set<Address> reserved;
  private final List<Address> addresses = new ArrayList<>();
  private final Map<Address, List<UInt256>> slots = new HashMap<>();
  /** The access index after the transactions of the block being drawn. */
  private int after;

  /**
   * Starts from the genesis accounts.
   *
   * @param seed the seed of every draw
   * @param state the state the blocks change
   * @param genesis the accounts the genesis allocates
   * @param reserved the accounts never changed
   */
  RandomChanges(
      final long seed,
      final StateStore state,
      final List<GenesisAccount> genesis,
      final Set<Address> reserved) {
    this.random = new Random(seed);
    this.state = state;
    this.reserved = Set.copyOf(reserved);
    for (final GenesisAccount account : genesis) {
      if (reserved.contains(account.address())) {
        continue;
      }
      addresses.add(account.address());
      if (!account.code().isEmpty() || !account.storage().isEmpty()) {
        slots.put(account.address(), new ArrayList<>(account.storage().keySet()));
      }
    }
  }

  /**
   * 32 random bytes from the seeded source.
   *
   * @return the bytes
   */
  Bytes32 nextHash() {
    final byte[] bytes = new byte[Bytes32.SIZE];
    random.nextBytes(bytes);
    return Bytes32.wrap(bytes);
  }

  /**
   * Draws the changes of the next block on a state.
   *
   * @param root the state the block starts from
   * @param transactions the number of transactions in the block
   * @return the block access list
   */
  BlockAccessList next(final Bytes32 root, final int transactions) {
    after = transactions + 1;
    final Map<Address, Account> touched = new TreeMap<>();
    final int existing = Math.min(addresses.size(), 3 + random.nextInt(10));
    while (touched.size() < existing) {
      final Address address = addresses.get(random.nextInt(addresses.size()));
      if (!touched.containsKey(address)) {
        touched.put(address, existingAccount(address, root));
      }
    }
    final int created = random.nextInt(4);
    for (int i = 0; i < created; i++) {
      final Address address = Address.wrap(nextHash().slice(0, Address.SIZE));
      touched.put(address, random.nextInt(10) < 3 ? contract(address) : account(address));
    }
    if (random.nextInt(5) == 0) {
      // an address looked at but left alone
      final Address address = Address.wrap(nextHash().slice(0, Address.SIZE));
      touched.put(address, new Account(address));
    }
    return new BlockAccessList(
        touched.values().stream().map(account -> account.changes(after)).toList());
  }

  /**
   * Updates the addresses and slots known for later draws once the block's state is built.
   *
   * @param accessList the block's changes
   * @param root the state after them
   */
  void applied(final BlockAccessList accessList, final Bytes32 root) {
    for (final AccountChanges changes : accessList.accountChanges()) {
      final Address address = changes.address();
      if (reserved.contains(address)) {
        continue;
      }
      final boolean exists = state.account(root, address.addressHash().getBytes()).isPresent();
      final boolean known = addresses.contains(address);
      if (exists && !known) {
        addresses.add(address);
      } else if (!exists && known) {
        addresses.remove(address);
        slots.remove(address);
        continue;
      }
      if (exists && (!changes.storageChanges().isEmpty() || !changes.codeChanges().isEmpty())) {
        final List<UInt256> kept = slots.computeIfAbsent(address, a -> new ArrayList<>());
        for (final SlotChanges slot : changes.storageChanges()) {
          final boolean cleared = slot.changes().getLast().value().isZero();
          if (cleared) {
            kept.remove(slot.slot());
          } else if (!kept.contains(slot.slot())) {
            kept.add(slot.slot());
          }
        }
      }
    }
  }

  private Account existingAccount(final Address address, final Bytes32 root) {
    final Optional<PatriciaTrieAccountValue> value =
        state.account(root, address.addressHash().getBytes());
    final Account account = new Account(address);
    if (value.isEmpty()) {
      return account;
    }
    if (random.nextInt(10) < 8) {
      final Wei delta = Wei.of(1 + random.nextLong(1_000_000_000_000_000L));
      final Wei old = value.get().getBalance();
      final boolean down = random.nextBoolean();
      final Wei next =
          (down && old.compareTo(delta) > 0) || old.compareTo(Wei.of(UInt256.MAX_VALUE).subtract(delta)) > 0
              ? old.subtract(delta)
              : old.add(delta);
      if (random.nextInt(4) == 0) {
        account.balances.put(BEFORE, delta);
      }
      account.balances.put(after, next);
    }
    if (random.nextBoolean()) {
      account.nonces.put(after, value.get().getNonce() + 1 + random.nextInt(3));
    }
    final List<UInt256> known = slots.get(address);
    if (known != null && random.nextInt(10) < 7) {
      final int writes = 1 + random.nextInt(6);
      for (int i = 0; i < writes; i++) {
        if (!known.isEmpty() && random.nextInt(3) == 0) {
          final UInt256 slot = known.get(random.nextInt(known.size()));
          account.storage.put(slot, random.nextInt(3) == 0 ? UInt256.ZERO : value());
        } else {
          account.storage.put(slotKey(), value());
        }
      }
    }
    if (random.nextInt(4) == 0) {
      final int reads = 1 + random.nextInt(2);
      for (int i = 0; i < reads; i++) {
        final UInt256 slot = slotKey();
        if (!account.storage.containsKey(slot)) {
          account.reads.add(slot);
        }
      }
    }
    if (value.get().getCodeHash().equals(Hash.EMPTY) && random.nextInt(30) == 0) {
      // an account delegating to another
      final Address target = addresses.get(random.nextInt(addresses.size()));
      account.codes.put(after, Bytes.concatenate(DELEGATION_PREFIX, target.getBytes()));
    }
    return account;
  }

  private Account account(final Address address) {
    final Account account = new Account(address);
    account.balances.put(after, Wei.of(1 + random.nextLong(1_000_000_000_000_000_000L)));
    return account;
  }

  private Account contract(final Address address) {
    final Account account = new Account(address);
    final byte[] code = new byte[1 + random.nextInt(400)];
    random.nextBytes(code);
    account.codes.put(after, Bytes.wrap(code));
    account.nonces.put(after, 1L);
    if (random.nextBoolean()) {
      account.balances.put(after, Wei.of(1 + random.nextInt(1_000_000)));
    }
    final int writes = 1 + random.nextInt(10);
    for (int i = 0; i < writes; i++) {
      account.storage.put(slotKey(), value());
    }
    return account;
  }

  /** A slot key: a low index as compilers lay out, or a hashed one as mappings use. */
  private UInt256 slotKey() {
    return random.nextBoolean()
        ? UInt256.valueOf(random.nextInt(64))
        : UInt256.fromBytes(nextHash());
  }

  /** A non-zero slot value of 1 to 32 bytes. */
  private UInt256 value() {
    final byte[] bytes = new byte[1 + random.nextInt(32)];
    random.nextBytes(bytes);
    bytes[0] = (byte) (bytes[0] | 1);
    return UInt256.fromBytes(Bytes.wrap(bytes));
  }

  /** The changes drawn for one account, by access index. */
  private static final class Account {
    private final Address address;
    private final TreeMap<Integer, Wei> balances = new TreeMap<>();
    private final TreeMap<Integer, Long> nonces = new TreeMap<>();
    private final TreeMap<Integer, Bytes> codes = new TreeMap<>();
    private final TreeMap<UInt256, UInt256> storage = new TreeMap<>();
    private final TreeSet<UInt256> reads = new TreeSet<>();

    private Account(final Address address) {
      this.address = address;
    }

    private AccountChanges changes(final int after) {
      return new AccountChanges(
          address,
          storage.entrySet().stream()
              .map(
                  slot ->
                      new SlotChanges(
                          slot.getKey(), List.of(new StorageChange(after, slot.getValue()))))
              .toList(),
          List.copyOf(reads),
          balances.entrySet().stream()
              .map(change -> new BalanceChange(change.getKey(), change.getValue()))
              .toList(),
          nonces.entrySet().stream()
              .map(change -> new NonceChange(change.getKey(), change.getValue()))
              .toList(),
          codes.entrySet().stream()
              .map(change -> new CodeChange(change.getKey(), change.getValue()))
              .toList());
    }
  }
}
