// Stand-in: part of the Ethereum network around the node. Holds the world state that the
// stand-in peers build from the genesis file and each block's access list, in memory.
package org.hyperledger.besu.stubs.network;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessListChanges.AccountFinalChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessListChanges.StorageFinalChange;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.hyperledger.besu.ethereum.trie.patricia.StoredMerklePatriciaTrie;

/**
 * World states kept as trie nodes by hash, shared between the states that have them in common:
 * the account trie keyed by keccak(address) with [nonce, balance, storageRoot, codeHash] leaves,
 * one storage trie per account keyed by keccak(slot) with RLP(value) leaves, and codes by code
 * hash.
 */
final class StateStore {

  private final Map<Bytes32, Bytes> nodes = new ConcurrentHashMap<>();
  private final Map<Bytes32, Bytes> codes = new ConcurrentHashMap<>();
  private final TrieWalk walk = new TrieWalk(hash -> Optional.ofNullable(nodes.get(hash)));

  /** The walker over the kept tries. */
  TrieWalk walk() {
    return walk;
  }

  /** A code by its hash, if kept. */
  Optional<Bytes> code(final Bytes32 codeHash) {
    return Optional.ofNullable(codes.get(codeHash));
  }

  /**
   * An account of a state.
   *
   * @param root the state root
   * @param accountHash keccak of the address
   * @return the account, empty if the state has none at that hash
   */
  Optional<PatriciaTrieAccountValue> account(final Bytes32 root, final Bytes32 accountHash) {
    return trie(root).get(accountHash).map(StateStore::decode);
  }

  /**
   * Builds the state that follows from a state and the final values of a block's changes. An
   * account left with no nonce, balance or code is removed with its storage when {@code
   * removeEmpty}; genesis allocations keep every account.
   *
   * @param root the state before
   * @param changes the changed fields of each account
   * @param removeEmpty whether accounts left empty are removed
   * @return the new state root
   */
  Bytes32 apply(
      final Bytes32 root, final List<AccountFinalChanges> changes, final boolean removeEmpty) {
    final StoredMerklePatriciaTrie<Bytes32, Bytes> accounts = trie(root);
    for (final AccountFinalChanges change : changes) {
      if (!change.hasAnyChange()) {
        continue;
      }
      final Bytes32 accountHash = change.address().addressHash().getBytes();
      final Optional<PatriciaTrieAccountValue> existing =
          accounts.get(accountHash).map(StateStore::decode);
      final long nonce =
          change.nonce().orElse(existing.map(PatriciaTrieAccountValue::getNonce).orElse(0L));
      final Wei balance =
          change
              .balance()
              .orElse(existing.map(PatriciaTrieAccountValue::getBalance).orElse(Wei.ZERO));
      final Hash codeHash =
          change
              .code()
              .map(Hash::hash)
              .orElse(existing.map(PatriciaTrieAccountValue::getCodeHash).orElse(Hash.EMPTY));
      change
          .code()
          .filter(code -> !code.isEmpty())
          .ifPresent(code -> codes.put(codeHash.getBytes(), code));
      final StoredMerklePatriciaTrie<Bytes32, Bytes> storage =
          trie(
              existing
                  .map(PatriciaTrieAccountValue::getStorageRoot)
                  .orElse(Hash.EMPTY_TRIE_HASH)
                  .getBytes());
      for (final StorageFinalChange slot : change.storageChanges()) {
        final Bytes32 slotHash = slot.slot().getSlotHash().getBytes();
        if (slot.value().isZero()) {
          storage.remove(slotHash);
        } else {
          storage.put(slotHash, slotValue(slot.value()));
        }
      }
      storage.commit((location, hash, rlp) -> nodes.put(hash, rlp));
      final PatriciaTrieAccountValue value =
          new PatriciaTrieAccountValue(
              nonce, balance, Hash.wrap(storage.getRootHash()), codeHash);
      if (removeEmpty && nonce == 0 && balance.isZero() && codeHash.equals(Hash.EMPTY)) {
        accounts.remove(accountHash);
      } else {
        accounts.put(accountHash, RLP.encode(value::writeTo));
      }
    }
    accounts.commit((location, hash, rlp) -> nodes.put(hash, rlp));
    return accounts.getRootHash();
  }

  /**
   * Drops the nodes and codes that none of the given states reaches.
   *
   * @param roots the state roots to keep
   */
  void retainOnly(final Collection<Bytes32> roots) {
    final Set<Bytes32> liveNodes = new HashSet<>();
    final Set<Bytes32> liveCodes = new HashSet<>();
    for (final Bytes32 root : roots) {
      walk.visitAll(
          root,
          liveNodes::add,
          leaf -> {
            final PatriciaTrieAccountValue account = decode(leaf);
            liveCodes.add(account.getCodeHash().getBytes());
            walk.visitAll(account.getStorageRoot().getBytes(), liveNodes::add, slot -> {});
          });
    }
    nodes.keySet().retainAll(liveNodes);
    codes.keySet().retainAll(liveCodes);
  }

  /** A storage leaf value: the RLP of the value without leading zeros. */
  static Bytes slotValue(final UInt256 value) {
    return RLP.encodeOne(value.trimLeadingZeros());
  }

  static PatriciaTrieAccountValue decode(final Bytes rlp) {
    return PatriciaTrieAccountValue.readFrom(RLP.input(rlp));
  }

  private StoredMerklePatriciaTrie<Bytes32, Bytes> trie(final Bytes32 root) {
    return new StoredMerklePatriciaTrie<>(
        (location, hash) -> Optional.ofNullable(nodes.get(hash)),
        root,
        Function.identity(),
        Function.identity());
  }
}
