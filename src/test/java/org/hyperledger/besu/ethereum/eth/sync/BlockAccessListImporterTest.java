/*
 * Checks that BlockAccessListImporter builds a child block's world state by applying an
 * RLP-encoded block access list to a Bonsai store. It must move the chain head only when the
 * result equals the header's state root. The expected root comes from a second genesis whose
 * allocation already holds the post-change values, so no block execution is needed. The Bonsai
 * storage, the chain and the importer share one RocksDB provider in a temporary directory. The
 * genesis state must be written to that storage before any import.
 */
package org.hyperledger.besu.ethereum.eth.sync;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.chain.DefaultBlockchain;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockWithReceipts;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.AccountChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.BalanceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.CodeChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.SlotChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.StorageChange;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateArchive;
import org.hyperledger.besu.ethereum.worldstate.WorldStateQueryParams;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.evm.worldstate.WorldState;
import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockAccessListImporterTest {

  /**
   * Addresses made of one repeated byte. CONTRACT exists in the pre-state and NEW does not.
   */
  private static final Address CONTRACT = Address.fromHexString("0x" + "11".repeat(20));
  private static final Address NEW = Address.fromHexString("0x" + "22".repeat(20));
  /**
   * Pre-block allocation: CONTRACT holds balance 0x100, code 0x6001 and slot 1 set to 2.
   */
  private static final String BEFORE =
      "\"0x" + "11".repeat(20) + "\":{\"balance\":\"0x100\",\"code\":\"0x6001\","
          + "\"storage\":{\"0x01\":\"0x02\"}}";
  // The same accounts after the block's changes; its genesis root is the expected state root.
  private static final String AFTER =
      "\"0x" + "11".repeat(20) + "\":{\"balance\":\"0x200\",\"code\":\"0x6001\","
          + "\"storage\":{\"0x01\":\"0x05\"}},\"0x" + "22".repeat(20) + "\":{\"code\":\"0x6002\"}";
  /**
   * These are the changes that turn BEFORE into AFTER. CONTRACT's slot 1 becomes 5 and its balance
   * becomes 0x200, and NEW gains code 0x6002. Every change carries index 1.
   */
  private static final BlockAccessList CHANGES =
      new BlockAccessList(
          List.of(
              new AccountChanges(
                  CONTRACT,
                  List.of(
                      new SlotChanges(
                          UInt256.ONE, List.of(new StorageChange(1, UInt256.valueOf(5))))),
                  List.of(),
                  List.of(new BalanceChange(1, Wei.of(0x200))),
                  List.of(),
                  List.of()),
              new AccountChanges(
                  NEW,
                  List.of(),
                  List.of(),
                  List.of(),
                  List.of(),
                  List.of(new CodeChange(1, Bytes.fromHexString("0x6002"))))));

  @TempDir Path dir;

  @Test
  void importsTheStateOfTheAccessListAndMovesTheHead() {
    // Computed before the provider opens, from a separate genesis, so it never touches the store
    // under test.
    final Hash expected = genesis(AFTER).getBlockHeader().getStateRoot();
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      final GenesisState genesis = genesis(BEFORE);
      final BonsaiWorldStateKeyValueStorage bonsai =
          new BonsaiWorldStateKeyValueStorage(provider, DataStorageFormat.BONSAI, true);
      // The access list applies on top of this pre-state, so it has to be in the Bonsai storage
      // first.
      genesis.writeStateTo(bonsai);
      final DefaultBlockchain chain = DefaultBlockchain.create(provider, genesis.getBlock());
      final BlockAccessListImporter importer =
          new BlockAccessListImporter(chain, null, bonsai, provider, null);

      // A header claiming the empty trie root cannot match the computed state. Import returns
      // false and the head stays at block 0.
      assertThat(importer.importBlock(child(genesis, Hash.EMPTY_TRIE_HASH), bal())).isFalse();
      assertThat(chain.getChainHeadBlockNumber()).isZero();

      // The same importer and store are reused after the failed attempt. Reaching the expected
      // root now shows the failure left the stored pre-state usable.
      final SyncBlockWithReceipts block = child(genesis, expected);
      assertThat(importer.importBlock(block, bal())).isTrue();
      assertThat(chain.getChainHeadHash()).isEqualTo(block.getHash());
      // The stored world-state root must move along with the chain head.
      assertThat(bonsai.getWorldStateRootHash()).contains(expected);
      // Reads the state back through a fresh archive at the new header, so actual account values
      // are checked, not only the root.
      try (WorldState state =
          (WorldState)
              new WorldStateArchive(new WorldStateStorageCoordinator(bonsai))
                  .getWorldState(new WorldStateQueryParams(block.getHeader()))
                  .orElseThrow()) {
        assertThat(state.get(CONTRACT).getBalance()).isEqualTo(Wei.of(0x200));
        assertThat(state.get(NEW).getCode()).isEqualTo(Bytes.fromHexString("0x6002"));
      }
    }
  }

  /**
   * Serializes CHANGES anew on each call through its writeTo.
   */
  private static Bytes bal() {
    return RLP.encode(CHANGES::writeTo);
  }

  /**
   * Wraps the allocation JSON in a minimal genesis config with chain id 1 and a fixed gas limit.
   * Equal allocations therefore give equal state roots.
   */
  private static GenesisState genesis(final String alloc) {
    return GenesisState.fromConfig(
        GenesisConfig.fromConfig(
            "{\"config\":{\"chainId\":1},\"gasLimit\":\"0x1000000\",\"alloc\":{" + alloc + "}}"));
  }

  /**
   * The child copies its parent's fields except number 1, a timestamp 12 above the parent's, and
   * the caller's state root. It reuses the genesis body and carries an empty receipt list.
   */
  private static SyncBlockWithReceipts child(final GenesisState genesis, final Hash stateRoot) {
    final BlockHeader parent = genesis.getBlockHeader();
    final BlockHeader header =
        new BlockHeader(parent.getHash(), parent.getOmmersHash(), parent.getCoinbase(), stateRoot,
            parent.getTransactionsRoot(), parent.getReceiptsRoot(), Bytes.wrap(new byte[256]),
            parent.getDifficulty(), 1, parent.getGasLimit(), 0, parent.getTimestamp() + 12,
            Bytes.EMPTY, Hash.ZERO, 0, parent.getBaseFee(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());
    return new SyncBlockWithReceipts(
        new SyncBlock(header, genesis.getBlock().getBody()), List.of());
  }
}
