/*
 * Checks that a genesis built from JSON matches what can be derived by hand. The expected state
 * root is recomputed independently: account RLP is written by hand and tries are built with
 * AscendingCollapsePatriciaTrie, keyed by hashed address and hashed slot. The same state is then
 * written to bonsai and to forest storage over one provider and read back through
 * WorldStateArchive. A last test checks which optional header fields the fork timestamps and block
 * numbers in the config switch on.
 */
package org.hyperledger.besu.ethereum.chain;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenesisStateTest {

  /**
   * This address is a balance-only account.
   */
  private static final Address RICH =
      Address.fromHexString("0x00000000000000000000000000000000000000aa");
  /**
   * This address is a contract with a nonce, code and storage.
   */
  private static final Address CONTRACT =
      Address.fromHexString("0x00000000000000000000000000000000000000bb");

  @TempDir Path dir;

  // the account RLP written out by hand, apart from the code under test
  private static Bytes account(
      final long nonce, final long balance, final Bytes32 root, final Bytes code) {
    return RLP.encode(
        out -> {
          out.startList();
          // The fields are written in account order: nonce, balance, storage root, then the hash
          // of the code.
          out.writeLongScalar(nonce);
          out.writeLongScalar(balance);
          out.writeBytes(root);
          out.writeBytes(Hash.hash(code).getBytes());
          out.endList();
        });
  }

  // the root of the given leaves, by the ascending trie builder
  private static Bytes32 root(final Map<Bytes32, Bytes> leaves) {
    final AscendingCollapsePatriciaTrie trie = new AscendingCollapsePatriciaTrie();
    // Map.of has no fixed iteration order, so the TreeMap sorts the keys ascending before they
    // reach the trie builder.
    new TreeMap<>(leaves).forEach(trie::insert);
    return trie.rootHash();
  }

  @Test
  void stateRootOfAllocIsThatOfItsTries() {
    final GenesisState single =
        GenesisState.fromConfig(
            GenesisConfig.fromConfig(
                "{\"gasLimit\":\"0x1000\",\"alloc\":{\"" + RICH + "\":{\"balance\":\"1000\"}}}"));
    // An account with no code or storage has nonce 0, the empty trie root and the hash of empty
    // code.
    final Bytes rich = account(0, 1000, Hash.EMPTY_TRIE_HASH.getBytes(), Bytes.EMPTY);
    // The trie is keyed by the hash of the address, not by the address itself.
    assertThat(single.getBlockHeader().getStateRoot().getBytes())
        .isEqualTo(root(Map.of(RICH.addressHash().getBytes(), rich)));

    final GenesisState state = GenesisState.fromConfig(GenesisConfig.fromConfig(twoAccounts()));
    // slot 1 holds 0x0400, a leaf value of RLP 0x820400
    final Bytes32 storageRoot =
        root(Map.of(Hash.hash(UInt256.ONE.toBytes()).getBytes(), Bytes.fromHexString("0x820400")));
    assertThat(state.getBlockHeader().getStateRoot().getBytes())
        .isEqualTo(
            root(
                Map.of(
                    RICH.addressHash().getBytes(),
                    rich,
                    CONTRACT.addressHash().getBytes(),
                    account(7, 0x10, storageRoot, Bytes.fromHexString("0x6000")))));
  }

  @Test
  void stateIsReadableFromEitherFormat() {
    final GenesisState state = GenesisState.fromConfig(GenesisConfig.fromConfig(twoAccounts()));
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      // Both storages share one provider and receive the same state in turn, so each must read
      // back only what it wrote.
      for (final WorldStateKeyValueStorage storage :
          new WorldStateKeyValueStorage[] {
            new BonsaiWorldStateKeyValueStorage(provider, DataStorageFormat.BONSAI, true),
            new ForestWorldStateKeyValueStorage(provider)
          }) {
        state.writeStateTo(storage);
        // The world state is fetched at the genesis header, whose state root is the one written
        // above.
        try (WorldState world =
            (WorldState)
                new WorldStateArchive(new WorldStateStorageCoordinator(storage))
                    .getWorldState(new WorldStateQueryParams(state.getBlockHeader()))
                    .orElseThrow()) {
          final Account contract = world.get(CONTRACT);
          assertThat(contract.getNonce()).isEqualTo(7);
          assertThat(contract.getBalance()).isEqualTo(Wei.of(0x10));
          assertThat(contract.getCode()).isEqualTo(Bytes.fromHexString("0x6000"));
          // The balance given as "1000" with no prefix is read as decimal 1000.
          assertThat(world.get(RICH).getBalance()).isEqualTo(Wei.of(1000));
        }
      }
    }
  }

  @Test
  void headerCarriesTheFieldsOfForksActiveAtGenesis() {
    // The timestamp 0x10 is 16. Prague at 16 is therefore active, but Amsterdam at 17 is not.
    // London at block 0 and Cancun at time 0 are active as well.
    final BlockHeader header =
        GenesisState.fromConfig(
                GenesisConfig.fromConfig(
                    "{\"gasLimit\":\"0x1000\",\"timestamp\":\"0x10\",\"config\":{\"londonBlock\":0,"
                        + "\"cancunTime\":0,\"pragueTime\":16,\"amsterdamTime\":17}}"))
            .getBlockHeader();
    // The base fee is present because London is active at block 0.
    assertThat(header.getBaseFee()).contains(Wei.of(1_000_000_000L));
    assertThat(header.getWithdrawalsRoot()).contains(Hash.EMPTY_TRIE_HASH);
    assertThat(header.getBlobGasUsed()).contains(0L);
    assertThat(header.getParentBeaconBlockRoot()).contains(Hash.ZERO);
    // sha256 of nothing
    assertThat(header.getRequestsHash())
        .contains(
            Hash.fromHexString(
                "0xe3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"));
    // The bal hash is empty because Amsterdam starts at 17, one second after the genesis
    // timestamp.
    assertThat(header.getBalHash()).isEmpty();
    // Without London in the config there is no base fee. The gas limit given as a bare number is
    // also accepted.
    assertThat(
            GenesisState.fromConfig(GenesisConfig.fromConfig("{\"gasLimit\":1}"))
                .getBlockHeader()
                .getBaseFee())
        .isEqualTo(Optional.empty());
  }

  // a balance-only account and a contract with nonce, code and two slots, one of them zero
  private static String twoAccounts() {
    // RICH is written with its 0x prefix and CONTRACT without it, so both spellings of alloc keys
    // are used.
    return "{\"gasLimit\":\"0x1000\",\"alloc\":{"
        + "\"" + RICH + "\":{\"balance\":\"1000\"},"
        + "\""
        + CONTRACT.toString().substring(2)
        + "\":{\"balance\":\"0x10\",\"nonce\":\"0x7\",\"code\":\"0x6000\","
        + "\"storage\":{\"0x01\":\"0x0400\",\"0x02\":\"0x00\"}}}}";
  }
}
