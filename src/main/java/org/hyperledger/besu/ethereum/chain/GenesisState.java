package org.hyperledger.besu.ethereum.chain;

import com.google.common.hash.Hashing;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.config.GenesisAccount;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.config.GenesisConfigOptions;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.storage.keyvalue.KeyValueSegmentIdentifier;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.BonsaiWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.trie.pathbased.bonsai.storage.trienode.TrieNodeKey;
import org.hyperledger.besu.ethereum.trie.patricia.StoredMerklePatriciaTrie;
import org.hyperledger.besu.ethereum.worldstate.WorldStateKeyValueStorage;
import org.hyperledger.besu.plugin.services.storage.KeyValueStorageTransaction;

/**
 * The genesis block of a genesis file and its state. The state root is that of the allocated
 * accounts: the account trie keyed by keccak-256 of the address, each account's storage trie keyed
 * by keccak-256 of the slot with the RLP of the value without leading zeros (zero values left
 * out). The header carries the optional fields of every fork active at genesis: by number for
 * London, by the genesis timestamp for the later ones, each implying the ones before it.
 */
public final class GenesisState {

  /** The base fee of the first London block when the genesis file gives none. */
  private static final Wei INITIAL_BASE_FEE = Wei.of(1_000_000_000L);

  // the path-based updater takes a trie-log transaction; genesis writes no trie log
  private static final KeyValueStorageTransaction NO_TRIE_LOG =
      new KeyValueStorageTransaction() {
        @Override
        public void put(final byte[] key, final byte[] value) {
          throw new UnsupportedOperationException("genesis writes no trie log");
        }

        @Override
        public void commit() {}

        @Override
        public void rollback() {}
      };

  private final SyncBlock block;
  private final List<GenesisAccount> accounts;

  private GenesisState(final SyncBlock block, final List<GenesisAccount> accounts) {
    this.block = block;
    this.accounts = accounts;
  }

  /**
   * Builds the genesis block of a genesis file.
   *
   * @param config the genesis file
   * @return the genesis state
   * @throws IllegalArgumentException if the file lacks a required field or holds an invalid one
   */
  public static GenesisState fromConfig(final GenesisConfig config) {
    final List<GenesisAccount> accounts = config.getAllocations();
    final Hash stateRoot = buildState(accounts, new StateSink() {});
    final GenesisConfigOptions options = config.getConfigOptions();
    final long timestamp = config.getTimestamp();
    final boolean amsterdam = activeAt(options.getAmsterdamTime(), timestamp);
    final boolean prague = amsterdam || activeAt(options.getPragueTime(), timestamp);
    final boolean cancun = prague || activeAt(options.getCancunTime(), timestamp);
    final boolean shanghai = cancun || activeAt(options.getShanghaiTime(), timestamp);
    final boolean london = shanghai || activeAt(options.getLondonBlockNumber(), 0);
    final BlockHeader header =
        new BlockHeader(
            config.getParentHash(),
            Hash.EMPTY_LIST_HASH,
            config.getCoinbase(),
            stateRoot,
            Hash.EMPTY_TRIE_HASH,
            Hash.EMPTY_TRIE_HASH,
            Bytes.wrap(new byte[256]),
            Difficulty.of(config.getDifficulty()),
            0,
            config.getGasLimit(),
            0,
            timestamp,
            config.getExtraData(),
            config.getMixHash(),
            config.getNonce(),
            present(london, () -> config.getBaseFeePerGas().orElse(INITIAL_BASE_FEE)),
            present(shanghai, () -> Hash.EMPTY_TRIE_HASH),
            present(cancun, config::getBlobGasUsed),
            present(cancun, config::getExcessBlobGas),
            present(cancun, config::getParentBeaconBlockRoot),
            present(prague, GenesisState::emptyRequestsHash),
            present(amsterdam, GenesisState::emptyAccessListHash));
    // no transactions and no ommers, and no withdrawals from Shanghai on
    final Bytes body =
        RLP.encode(
            out -> {
              out.startList();
              out.writeEmptyList();
              out.writeEmptyList();
              if (shanghai) {
                out.writeEmptyList();
              }
              out.endList();
            });
    return new GenesisState(
        new SyncBlock(header, SyncBlockBody.readFrom(RLP.input(body))), List.copyOf(accounts));
  }

  /** The genesis header. */
  public BlockHeader getBlockHeader() {
    return block.getHeader();
  }

  /** The genesis block: its header and its empty body. */
  public SyncBlock getBlock() {
    return block;
  }

  /**
   * Writes the genesis state, as the state of block 0, into a world-state storage that does not
   * hold it yet. A path-based storage that already holds a saved state is left untouched, since it
   * keeps only one state; a hash-keyed one that already holds the genesis root is too.
   *
   * @param worldState the path-based or hash-keyed world-state storage
   * @throws IllegalArgumentException if the storage is of another kind
   */
  public void writeStateTo(final WorldStateKeyValueStorage worldState) {
    switch (worldState) {
      case BonsaiWorldStateKeyValueStorage bonsai -> writeBonsai(bonsai);
      case ForestWorldStateKeyValueStorage forest -> writeForest(forest);
      default ->
          throw new IllegalArgumentException(
              "no genesis writer for " + worldState.getDataStorageFormat() + " storage");
    }
  }

  private void writeBonsai(final BonsaiWorldStateKeyValueStorage bonsai) {
    if (bonsai.getWorldStateRootHash().isPresent()) {
      return;
    }
    final BonsaiWorldStateKeyValueStorage.Updater updater =
        new BonsaiWorldStateKeyValueStorage.Updater(
            bonsai.getComposedWorldStateStorage().startBatchTransaction(),
            NO_TRIE_LOG,
            bonsai.getFlatDbStrategy(),
            bonsai.getComposedWorldStateStorage(),
            bonsai.getTrieNodeStrategy());
    final Bytes[] rootNode = {MerkleTrie.EMPTY_TRIE_NODE};
    buildState(
        accounts,
        new StateSink() {
          @Override
          public void accountNode(final Bytes location, final Bytes32 hash, final Bytes rlp) {
            updater.putTrieNode(location, hash, rlp);
            if (location.isEmpty()) {
              rootNode[0] = rlp;
            }
          }

          @Override
          public void storageNode(
              final Hash accountHash, final Bytes location, final Bytes32 hash, final Bytes rlp) {
            updater.putTrieNode(TrieNodeKey.of(accountHash, location), hash, rlp);
          }

          @Override
          public void account(final Hash accountHash, final Bytes rlp) {
            updater.putAccountInfoState(accountHash, rlp);
          }

          @Override
          public void slot(final Hash accountHash, final Hash slotHash, final UInt256 value) {
            updater.putStorageValueBySlotHash(accountHash, slotHash, value.toBytes());
          }

          @Override
          public void code(final Hash accountHash, final Hash codeHash, final Bytes code) {
            updater.putCode(accountHash, codeHash, code);
          }
        });
    final BlockHeader header = getBlockHeader();
    updater.saveWorldState(
        header.getHash().getBytes(), header.getStateRoot().getBytes(), rootNode[0]);
    updater
        .getWorldStateTransaction()
        .put(
            KeyValueSegmentIdentifier.TRIE_BRANCH_STORAGE,
            BonsaiWorldStateKeyValueStorage.WORLD_BLOCK_NUMBER_KEY,
            Bytes.ofUnsignedLong(0).toArrayUnsafe());
    updater.commitComposedOnly();
  }

  private void writeForest(final ForestWorldStateKeyValueStorage forest) {
    if (forest.getAccountStateTrieNode(getBlockHeader().getStateRoot().getBytes()).isPresent()) {
      return;
    }
    final ForestWorldStateKeyValueStorage.Updater updater = forest.batchUpdater();
    buildState(
        accounts,
        new StateSink() {
          @Override
          public void accountNode(final Bytes location, final Bytes32 hash, final Bytes rlp) {
            updater.putAccountStateTrieNode(hash, rlp);
          }

          @Override
          public void storageNode(
              final Hash accountHash, final Bytes location, final Bytes32 hash, final Bytes rlp) {
            updater.putAccountStorageTrieNode(hash, rlp);
          }

          @Override
          public void code(final Hash accountHash, final Hash codeHash, final Bytes code) {
            updater.putCode(codeHash.getBytes(), code);
          }
        });
    updater.commit();
  }

  /**
   * Builds the tries of the accounts, handing every node and flat entry to the sink.
   *
   * @return the state root
   */
  private static Hash buildState(final List<GenesisAccount> accounts, final StateSink sink) {
    final StoredMerklePatriciaTrie<Bytes32, Bytes> accountTrie = newTrie();
    for (final GenesisAccount account : accounts) {
      final Hash accountHash = account.address().addressHash();
      final StoredMerklePatriciaTrie<Bytes32, Bytes> storageTrie = newTrie();
      account
          .storage()
          .forEach(
              (slot, value) -> {
                if (value.isZero()) {
                  return;
                }
                final Hash slotHash = Hash.hash(slot.toBytes());
                storageTrie.put(slotHash.getBytes(), RLP.encodeOne(value.trimLeadingZeros()));
                sink.slot(accountHash, slotHash, value);
              });
      storageTrie.commit(
          (location, hash, rlp) -> sink.storageNode(accountHash, location, hash, rlp));
      final Hash codeHash = Hash.hash(account.code());
      if (!account.code().isEmpty()) {
        sink.code(accountHash, codeHash, account.code());
      }
      final PatriciaTrieAccountValue value =
          new PatriciaTrieAccountValue(
              account.nonce(),
              account.balance(),
              Hash.wrap(storageTrie.getRootHash()),
              codeHash);
      final Bytes accountRlp = RLP.encode(value::writeTo);
      accountTrie.put(accountHash.getBytes(), accountRlp);
      sink.account(accountHash, accountRlp);
    }
    accountTrie.commit(sink::accountNode);
    return Hash.wrap(accountTrie.getRootHash());
  }

  private static StoredMerklePatriciaTrie<Bytes32, Bytes> newTrie() {
    // a new trie loads nothing
    return new StoredMerklePatriciaTrie<>(
        (location, hash) -> Optional.empty(),
        MerkleTrie.EMPTY_TRIE_NODE_HASH,
        Function.identity(),
        Function.identity());
  }

  private static boolean activeAt(final OptionalLong activation, final long value) {
    return activation.isPresent() && activation.getAsLong() <= value;
  }

  private static <T> Optional<T> present(
      final boolean active, final Supplier<T> value) {
    return active ? Optional.of(value.get()) : Optional.empty();
  }

  // sha256 over the sha256 of each non-empty request list; genesis has none
  private static Hash emptyRequestsHash() {
    return Hash.wrap(Bytes32.wrap(Hashing.sha256().hashBytes(new byte[0]).asBytes()));
  }

  private static Hash emptyAccessListHash() {
    return Hash.hash(RLP.encode(new BlockAccessList(List.of())::writeTo));
  }

  /** Receives what the state holds; each kind of storage keeps only what it needs. */
  private interface StateSink {
    default void accountNode(final Bytes location, final Bytes32 hash, final Bytes rlp) {}

    default void storageNode(
        final Hash accountHash, final Bytes location, final Bytes32 hash, final Bytes rlp) {}

    default void account(final Hash accountHash, final Bytes rlp) {}

    default void slot(final Hash accountHash, final Hash slotHash, final UInt256 value) {}

    default void code(final Hash accountHash, final Hash codeHash, final Bytes code) {}
  }
}
