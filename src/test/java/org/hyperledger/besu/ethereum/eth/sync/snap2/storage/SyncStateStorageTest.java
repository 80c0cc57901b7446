/*
 * Exercises both sync storage implementations, Forest and Bonsai, against a real RocksDB store in
 * a temporary directory. Each test first calls prepareForSync, then writes accounts, slots and
 * code in one batch through write. It then streams trie nodes through a TrieWriter fed by an
 * AscendingCollapsePatriciaTrie and calls commit. The first test reads the flat data back with
 * getAccount, hasCode and scan, and checks hasStorageTrie and deleteStorage. The second saves an
 * account trie root with saveWorldState and reads accounts back through a WorldStateArchive built
 * on the same storage.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.patricia.AscendingCollapsePatriciaTrie;
import org.hyperledger.besu.ethereum.worldstate.WorldStateArchive;
import org.hyperledger.besu.ethereum.worldstate.WorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateQueryParams;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.evm.account.Account;
import org.hyperledger.besu.evm.worldstate.WorldState;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class SyncStateStorageTest {

  /**
   * Addresses that differ only in their last byte; the tests key everything by their address
   * hashes, whose relative order is worked out at run time rather than assumed.
   */
  private static final Address ALICE = Address.fromHexString("0x" + "00".repeat(19) + "a1");
  private static final Address BOB = Address.fromHexString("0x" + "00".repeat(19) + "b2");
  /**
   * Used both as stored contract code and, through its hash, as the code hash of an account, so
   * the world state test can resolve it back to these bytes.
   */
  private static final Bytes CODE = Bytes.fromHexString("0xef0100" + "11".repeat(20));
  private static final Bytes32 SLOT_1 = Bytes32.fromHexString("0x01");
  private static final Bytes32 SLOT_2 = Bytes32.fromHexString("0x02");

  /**
   * A fresh directory per test, so each run opens an empty RocksDB store.
   */
  @TempDir Path dir;

  @ParameterizedTest
  @EnumSource(value = DataStorageFormat.class, names = {"FOREST", "BONSAI"})
  void savesAccountsSlotsCodeAndTrieNodesAndReadsThemBackByRange(final DataStorageFormat format) {
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      final SyncStateStorage storage = syncStorage(worldState(format, provider), provider);
      final Hash a = ALICE.addressHash();
      final Hash b = BOB.addressHash();
      // Called before any batch is written, as in every test here.
      storage.prepareForSync();
      storage.write(
          batch -> {
            batch.putAccount(a.getBytes(), account(1));
            batch.putAccount(b.getBytes(), account(2));
            batch.putStorage(a.getBytes(), SLOT_1, Bytes32.fromHexString("0x05"));
            batch.putStorage(a.getBytes(), SLOT_2, Bytes32.fromHexString("0x0600"));
            batch.putStorage(b.getBytes(), SLOT_1, Bytes32.fromHexString("0x07"));
            batch.putCode(Hash.hash(CODE).getBytes(), CODE);
          });

      // The account reads back as the exact RLP that was put; hasCode answers only for a hash
      // whose code was stored, so the hash of a single byte 0x01 is absent.
      assertThat(storage.getAccount(a.getBytes())).contains(account(1));
      assertThat(storage.hasCode(Hash.hash(CODE).getBytes())).isTrue();
      assertThat(storage.hasCode(Hash.hash(Bytes.of(1)).getBytes())).isFalse();
      // Expected scan output in the order the writes were made, each account followed by its
      // slots; values print with leading zeros removed, so 0x0600 keeps its trailing zero byte.
      final List<String> all = List.of("acct " + a, "slot " + a + " 0x01 0x05",
          "slot " + a + " 0x02 0x0600", "acct " + b, "slot " + b + " 0x01 0x07");
      // Account hashes sort unpredictably, so when b sorts first the expected full scan puts b's
      // account and slot (entries 3 and 4) ahead of a's three entries.
      final boolean aFirst = a.compareTo(b) < 0;
      final List<String> ascending =
          aFirst ? all : List.of(all.get(3), all.get(4), all.get(0), all.get(1), all.get(2));
      assertThat(scan(storage, RangeManager.MIN_RANGE, RangeManager.MAX_RANGE))
          .isEqualTo(ascending);
      // A range whose bounds are both a's hash yields only a's account and its two slots, proving
      // that the bounds are inclusive and that b is excluded.
      assertThat(scan(storage, a.getBytes(), a.getBytes())).isEqualTo(all.subList(0, 3));

      final SyncStateStorage.TrieWriter writer = storage.trieWriter();
      // The storage trie gets the same slot values, RLP encoded, in ascending key order; each node
      // the trie emits goes to the writer under a's account with its location, hash and RLP.
      final AscendingCollapsePatriciaTrie slots =
          new AscendingCollapsePatriciaTrie(
              (location, hash, rlp) -> writer.storageNode(a.getBytes(), location, hash, rlp));
      slots.insert(SLOT_1, RLP.encodeOne(Bytes.of(5)));
      slots.insert(SLOT_2, RLP.encodeOne(Bytes.of(6, 0)));
      // The root is read from the trie and then the writer is committed; hasStorageTrie is queried
      // only after commit.
      final Bytes32 storageRoot = slots.rootHash();
      writer.commit();
      assertThat(storage.hasStorageTrie(a.getBytes(), storageRoot)).isTrue();
      // A root that was never written is not found, even for the account that does have a storage
      // trie.
      assertThat(storage.hasStorageTrie(a.getBytes(), Hash.hash(Bytes.of(1)).getBytes())).isFalse();
      // Under Bonsai the nodes were written for a only, so looking up the same root for b fails.
      assertThat(storage.hasStorageTrie(b.getBytes(), storageRoot))
          .isEqualTo(format == DataStorageFormat.FOREST); // hash-keyed nodes are shared

      // Only a's slots go: a's account entry survives, and b's account and slot are untouched.
      storage.deleteStorage(a.getBytes());
      assertThat(scan(storage, a.getBytes(), a.getBytes())).containsExactly(all.get(0));
      assertThat(scan(storage, b.getBytes(), b.getBytes())).isEqualTo(all.subList(3, 5));
    }
  }

  @ParameterizedTest
  @EnumSource(value = DataStorageFormat.class, names = {"FOREST", "BONSAI"})
  void worldStateReadsTheAccountsOfTheSavedRoot(final DataStorageFormat format) throws Exception {
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      final WorldStateKeyValueStorage worldState = worldState(format, provider);
      final SyncStateStorage storage = syncStorage(worldState, provider);
      storage.prepareForSync();
      // Alice gets nonce 7, a balance of 1000 wei, an empty storage root and the hash of CODE, so
      // the archive must look the code up by that hash.
      final Bytes alice = Accounts.encode(
          new PatriciaTrieAccountValue(7, Wei.of(1000), Hash.EMPTY_TRIE_HASH, Hash.hash(CODE)));
      final Bytes bob = account(3);
      storage.write(
          batch -> {
            batch.putAccount(ALICE.addressHash().getBytes(), alice);
            batch.putAccount(BOB.addressHash().getBytes(), bob);
            batch.putCode(Hash.hash(CODE).getBytes(), CODE);
          });
      final SyncStateStorage.TrieWriter writer = storage.trieWriter();
      // One-slot array so the lambda can capture the root node's RLP, which saveWorldState needs
      // along with the header.
      final Bytes[] rootNode = new Bytes[1];
      final AscendingCollapsePatriciaTrie accounts =
          new AscendingCollapsePatriciaTrie(
              (location, hash, rlp) -> {
                writer.accountNode(location, hash, rlp);
                // The root is the node at the empty location.
                if (location.isEmpty()) {
                  rootNode[0] = rlp;
                }
              });
      // A TreeMap orders the two accounts by address hash so the trie receives its keys in
      // ascending order.
      new TreeMap<>(Map.of(ALICE.addressHash(), alice, BOB.addressHash(), bob))
          .forEach((accountHash, rlp) -> accounts.insert(accountHash.getBytes(), rlp));
      final Hash root = Hash.wrap(accounts.rootHash());
      writer.commit();
      // Persists the root node under the header carrying the computed state root; the archive
      // below is built on the same WorldStateKeyValueStorage.
      storage.saveWorldState(header(root), rootNode[0]);

      final WorldStateArchive archive =
          new WorldStateArchive(new WorldStateStorageCoordinator(worldState));
      try (WorldState state =
          (WorldState)
              archive
                  .getWorldState(
                      WorldStateQueryParams.withBlockHeaderAndNoUpdateNodeHead(header(root)))
                  .orElseThrow()) {
        final Account account = state.get(ALICE);
        assertThat(account.getNonce()).isEqualTo(7);
        assertThat(account.getBalance()).isEqualTo(Wei.of(1000));
        // Code is resolved from the stored code by Alice's code hash.
        assertThat(account.getCode()).isEqualTo(CODE);
        // Bob's account from account(3) carries Hash.EMPTY as its code hash, which resolves to
        // empty code.
        assertThat(state.get(BOB).getCode()).isEqualTo(Bytes.EMPTY);
        // An address never written has no account in this state.
        assertThat(state.get(Address.ZERO)).isNull();
      }
      // A header whose state root was never saved yields no world state.
      assertThat(
              archive.getWorldState(
                  WorldStateQueryParams.withBlockHeaderAndNoUpdateNodeHead(header(Hash.ZERO))))
          .isEmpty();
    }
  }

  /**
   * Picks the world state storage for the format; any format other than FOREST gets a Bonsai
   * storage.
   */
  private static WorldStateKeyValueStorage worldState(
      final DataStorageFormat format, final RocksDBStorageProvider provider) {
    return format == DataStorageFormat.FOREST
        ? new ForestWorldStateKeyValueStorage(provider)
        : new BonsaiWorldStateKeyValueStorage(provider, DataStorageFormat.BONSAI, true);
  }

  /**
   * Chooses the matching sync storage by the storage's runtime type; the Forest variant also needs
   * the provider, and the Bonsai one only the world state storage.
   */
  private static SyncStateStorage syncStorage(
      final WorldStateKeyValueStorage worldState, final RocksDBStorageProvider provider) {
    return worldState instanceof ForestWorldStateKeyValueStorage forest
        ? new ForestSyncStateStorage(forest, provider)
        : new BonsaiSyncStateStorage((BonsaiWorldStateKeyValueStorage) worldState);
  }

  /**
   * Encodes an account whose nonce and balance in wei both equal the argument, with an empty
   * storage root and the empty code hash; for example, account(2) has nonce 2 and balance 2 wei.
   */
  private static Bytes account(final long nonce) {
    return Accounts.encode(
        new PatriciaTrieAccountValue(nonce, Wei.of(nonce), Hash.EMPTY_TRIE_HASH, Hash.EMPTY));
  }

  /**
   * Collects what scan visits between the two bounds as strings, so that a test can compare both
   * order and content.
   */
  private static List<String> scan(
      final SyncStateStorage storage, final Bytes32 from, final Bytes32 to) {
    final List<String> visited = new ArrayList<>();
    storage.scan(
        from,
        to,
        new SyncStateStorage.ScanVisitor() {
          @Override
          public boolean onAccount(final Bytes32 accountHash, final Bytes account) {
            visited.add("acct " + accountHash);
            // Returning true here every time keeps the scan going for this account.
            return true;
          }

          @Override
          public void onSlot(final Bytes32 accountHash, final Bytes32 slotHash, final Bytes value) {
            // The slot key prints with leading zeros trimmed, so SLOT_1 shows as 0x01.
            visited.add("slot " + accountHash + " " + slotHash.trimLeadingZeros() + " " + value);
          }
        });
    return visited;
  }

  /**
   * Header whose only meaningful field is the state root; it has block number 9 and gas limit
   * 30,000,000, and its other hashes, bloom and optional fields are zero, empty or absent.
   */
  private static BlockHeader header(final Hash stateRoot) {
    return new BlockHeader(Hash.ZERO, Hash.EMPTY_LIST_HASH, Address.ZERO, stateRoot,
        Hash.EMPTY_TRIE_HASH, Hash.EMPTY_TRIE_HASH, Bytes.wrap(new byte[256]), Difficulty.ZERO, 9,
        30_000_000, 0, 0, Bytes.EMPTY, Hash.ZERO, 0, Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
  }
}
