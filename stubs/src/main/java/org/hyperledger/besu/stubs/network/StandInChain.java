// Stand-in: part of the Ethereum network around the node. The chain the stand-in peers share,
// grown from the node's genesis file one block at a time with made-up state changes.
package org.hyperledger.besu.stubs.network;

import com.google.common.hash.Hashing;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.config.GenesisAccount;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.config.GenesisConfigOptions;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.CodeDelegation;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.StorageSlotKey;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.ChainId;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.ethereum.core.encoding.receipt.SyncTransactionReceiptEncoder;
import org.hyperledger.besu.ethereum.mainnet.BodyValidation;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.AccountChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.CodeChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.NonceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessListChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessListChanges.AccountFinalChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessListChanges.StorageFinalChange;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.SimpleNoCopyRlpEncoder;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A chain from a genesis file: each new block applies a block access list of random changes to
 * the state, and its header commits to the resulting state root, the list's hash, its body and
 * receipts, and its parent. A block's body holds the transactions handed to it that its state
 * allows (the sender's nonce matches); the access list then also carries their nonce changes and
 * the delegations of their authorizations, while fees and values are not moved. The states of the
 * last {@link #SERVED_STATES} blocks are served; older ones are dropped.
 */
final class StandInChain {

  private static final Logger LOG = LoggerFactory.getLogger(StandInChain.class);

  /** How many recent states are kept and served. */
  static final int SERVED_STATES = 128;

  private static final int PRUNE_EVERY = 64;
  private static final long BLOB_GAS_TARGET = 393_216;
  private static final Wei INITIAL_BASE_FEE = Wei.of(1_000_000_000L);
  private static final Bytes EMPTY_BLOOM = Bytes.wrap(new byte[256]);
  private static final Bytes DELEGATION_PREFIX = Bytes.fromHexString("0xef0100");
  private static final long TRANSACTION_GAS = 21_000;
  private static final long AUTHORIZATION_GAS = 25_000;
  private static final SyncTransactionReceiptEncoder RECEIPTS =
      new SyncTransactionReceiptEncoder(new SimpleNoCopyRlpEncoder());

  /**
   * A block as the peers serve it.
   *
   * @param header the header
   * @param body the body
   * @param receipts each receipt as the receipts message carries it
   * @param accessList the block access list's RLP, for blocks whose header commits to one
   * @param totalDifficulty the total difficulty up to this block
   */
  record Block(
      BlockHeader header,
      SyncBlockBody body,
      List<Bytes> receipts,
      Optional<Bytes> accessList,
      Difficulty totalDifficulty) {}

  /** The transactions a block includes, their receipts as served, gas and account changes. */
  private record Mined(
      List<Transaction> transactions,
      List<Bytes> receipts,
      long gasUsed,
      List<AccountChanges> changes) {}

  private final GenesisConfigOptions options;
  private final StateStore state;
  private final RandomChanges changes;
  private final long blockSeconds;
  private final Address feeRecipient;
  private final Map<Long, Block> byNumber = new ConcurrentHashMap<>();
  private final Map<Hash, Block> byHash = new ConcurrentHashMap<>();
  private final Deque<Bytes32> recentRoots = new ArrayDeque<>();
  private final Set<Bytes32> servedRoots = ConcurrentHashMap.newKeySet();
  private volatile Block head;

  private StandInChain(
      final GenesisConfigOptions options,
      final StateStore state,
      final RandomChanges changes,
      final long blockSeconds,
      final Block genesis) {
    this.options = options;
    this.state = state;
    this.changes = changes;
    this.blockSeconds = blockSeconds;
    this.feeRecipient = Address.wrap(changes.nextHash().slice(0, Address.SIZE));
    add(genesis);
  }

  /**
   * Builds the genesis block and state of a genesis file.
   *
   * @param config the genesis file
   * @param seed the seed of the blocks' changes
   * @param blockTimeMs the time between blocks, which sets the timestamps
   * @param reserved the accounts the random changes leave alone
   * @return the chain at its genesis block
   * @throws IllegalStateException if the state built does not have the genesis state root
   */
  static StandInChain fromGenesis(
      final GenesisConfig config,
      final long seed,
      final long blockTimeMs,
      final Set<Address> reserved) {
    final GenesisState genesis = GenesisState.fromConfig(config);
    final List<GenesisAccount> accounts = config.getAllocations();
    final StateStore state = new StateStore();
    final Bytes32 root =
        state.apply(
            Hash.EMPTY_TRIE_HASH.getBytes(),
            accounts.stream().map(StandInChain::allocation).toList(),
            false);
    final BlockHeader header = genesis.getBlockHeader();
    if (!root.equals(header.getStateRoot().getBytes())) {
      throw new IllegalStateException(
          "genesis state root " + root + " differs from " + header.getStateRoot());
    }
    return new StandInChain(
        config.getConfigOptions(),
        state,
        new RandomChanges(seed, state, accounts, reserved),
        Math.max(1, blockTimeMs / 1000),
        new Block(
            header,
            genesis.getBlock().getBody(),
            List.of(),
            header.getBalHash().map(hash -> RLP.EMPTY_LIST),
            header.getDifficulty()));
  }

  /** The state the peers keep. */
  StateStore state() {
    return state;
  }

  /** The latest block. */
  Block head() {
    return head;
  }

  /** The genesis block. */
  Block genesis() {
    return byNumber.get(0L);
  }

  /** A block by number, if the chain has reached it. */
  Optional<Block> byNumber(final long number) {
    return Optional.ofNullable(byNumber.get(number));
  }

  /** A block by hash. */
  Optional<Block> byHash(final Hash hash) {
    return Optional.ofNullable(byHash.get(hash));
  }

  /** Whether the state of this root is one of the recent states served. */
  boolean servesState(final Bytes32 root) {
    return servedRoots.contains(root);
  }

  /** Whether a block is a proof-of-stake block, which the consensus client announces. */
  boolean isProofOfStake(final Block block) {
    return block.header().getDifficulty().isZero()
        && options.getTerminalTotalDifficulty().isPresent();
  }

  /**
   * Builds the next block on the head. Called from one thread only.
   *
   * @param candidates transactions to include, in order; those the state refuses are left out
   * @return the new head
   */
  Block produce(final List<Transaction> candidates) {
    final Block parent = head;
    final BlockHeader parentHeader = parent.header();
    final Bytes32 parentRoot = parentHeader.getStateRoot().getBytes();
    final Mined mined = mine(parentRoot, candidates);
    final Map<Address, AccountChanges> touched = new TreeMap<>();
    changes
        .next(parentRoot, mined.transactions().size())
        .accountChanges()
        .forEach(account -> touched.put(account.address(), account));
    mined.changes().forEach(account -> touched.put(account.address(), account));
    final BlockAccessList accessList = new BlockAccessList(List.copyOf(touched.values()));
    final Bytes32 root =
        state.apply(parentRoot, BlockAccessListChanges.latestChanges(accessList), true);
    changes.applied(accessList, root);

    final long number = parentHeader.getNumber() + 1;
    final long timestamp = parentHeader.getTimestamp() + blockSeconds;
    final boolean amsterdam = activeAt(options.getAmsterdamTime(), timestamp);
    final boolean prague = amsterdam || activeAt(options.getPragueTime(), timestamp);
    final boolean cancun = prague || activeAt(options.getCancunTime(), timestamp);
    final boolean shanghai = cancun || activeAt(options.getShanghaiTime(), timestamp);
    final boolean london = shanghai || activeAt(options.getLondonBlockNumber(), number);
    final Difficulty difficulty = difficulty(parent);
    final boolean proofOfStake = difficulty.isZero();
    final List<Bytes> receipts = mined.receipts();
    final Bytes accessListRlp = RLP.encode(accessList::writeTo);
    final Bytes body =
        RLP.encode(
            out -> {
              out.startList();
              out.writeList(mined.transactions(), Transaction::writeTo);
              out.writeEmptyList();
              if (shanghai) {
                out.writeEmptyList();
              }
              out.endList();
            });
    final BlockHeader header =
        new BlockHeader(
            parentHeader.getHash(),
            Hash.EMPTY_LIST_HASH,
            feeRecipient,
            Hash.wrap(root),
            BodyValidation.transactionsRoot(
                mined.transactions().stream().map(Transaction::encoded).toList()),
            BodyValidation.receiptsRoot(
                receipts.stream()
                    .map(SyncTransactionReceipt::new)
                    .map(RECEIPTS::encodeForRootCalculation)
                    .toList()),
            EMPTY_BLOOM,
            difficulty,
            number,
            parentHeader.getGasLimit(),
            mined.gasUsed(),
            timestamp,
            Bytes.EMPTY,
            proofOfStake ? Hash.wrap(changes.nextHash()) : Hash.ZERO,
            0,
            london ? Optional.of(baseFee(parentHeader)) : Optional.empty(),
            shanghai ? Optional.of(Hash.EMPTY_TRIE_HASH) : Optional.empty(),
            cancun ? Optional.of(0L) : Optional.empty(),
            cancun ? Optional.of(excessBlobGas(parentHeader)) : Optional.empty(),
            cancun ? Optional.of(Hash.wrap(changes.nextHash())) : Optional.empty(),
            prague ? Optional.of(emptyRequestsHash()) : Optional.empty(),
            amsterdam ? Optional.of(BodyValidation.balHash(accessListRlp)) : Optional.empty());
    final Block block =
        new Block(
            header,
            SyncBlockBody.readFrom(RLP.input(body)),
            receipts,
            amsterdam ? Optional.of(accessListRlp) : Optional.empty(),
            Difficulty.of(parent.totalDifficulty().toUInt256().add(difficulty.toUInt256())));
    add(block);
    if (!mined.transactions().isEmpty()) {
      LOG.info(
          "Block {} carries {} transaction(s) of the transactions file",
          header.toLogString(),
          mined.transactions().size());
    }
    LOG.debug(
        "Block {} with {} changed accounts, state root {}",
        header.toLogString(),
        accessList.accountChanges().size(),
        root);
    return block;
  }

  /**
   * Applies transactions in order to a state: each whose nonce is its sender's gets in, moves
   * the sender's nonce and, per authorization whose chain id is 0 or the transaction's and whose
   * nonce is its authority's, moves the authority's nonce and sets its code to 0xef0100 ||
   * address (none for the zero address). Each is charged its intrinsic gas and succeeds.
   */
  private Mined mine(final Bytes32 root, final List<Transaction> candidates) {
    final Map<Address, Long> nonces = new HashMap<>();
    final Map<Address, TreeMap<Integer, Long>> nonceChanges = new TreeMap<>();
    final Map<Address, TreeMap<Integer, Bytes>> codeChanges = new HashMap<>();
    final List<Transaction> included = new ArrayList<>();
    final List<Bytes> receipts = new ArrayList<>();
    long gasUsed = 0;
    for (final Transaction transaction : candidates) {
      final Address sender = transaction.getSender();
      final long senderNonce = nonces.computeIfAbsent(sender, address -> nonce(root, address));
      if (senderNonce != transaction.getNonce()) {
        LOG.warn(
            "Leaving out transaction {}: nonce {}, its sender {} has {}",
            transaction.getHash(),
            transaction.getNonce(),
            sender,
            senderNonce);
        continue;
      }
      included.add(transaction);
      final int index = included.size();
      nonces.put(sender, senderNonce + 1);
      nonceChanges.computeIfAbsent(sender, a -> new TreeMap<>()).put(index, senderNonce + 1);
      final List<CodeDelegation> delegations =
          transaction.getCodeDelegationList().orElse(List.of());
      for (final CodeDelegation delegation : delegations) {
        final ChainId chainId = ChainId.fromCodeDelegation(delegation);
        if (delegation.authorizer().isEmpty()
            || !(chainId.isZero() || chainId.equals(transaction.getChainIdentifier()))) {
          continue;
        }
        final Address authority = delegation.authorizer().get();
        final long nonce = nonces.computeIfAbsent(authority, address -> nonce(root, address));
        if (nonce != delegation.nonce()) {
          continue;
        }
        nonces.put(authority, nonce + 1);
        nonceChanges.computeIfAbsent(authority, a -> new TreeMap<>()).put(index, nonce + 1);
        codeChanges
            .computeIfAbsent(authority, a -> new TreeMap<>())
            .put(
                index,
                delegation.address().equals(Address.ZERO)
                    ? Bytes.EMPTY
                    : Bytes.concatenate(DELEGATION_PREFIX, delegation.address().getBytes()));
      }
      gasUsed += TRANSACTION_GAS + AUTHORIZATION_GAS * delegations.size();
      final long cumulativeGas = gasUsed;
      // the type byte of a typed transaction, 0 for a legacy one (whose encoding is a list)
      final int first = transaction.encoded().get(0) & 0xff;
      receipts.add(
          RLP.encode(
              out -> {
                out.startList();
                out.writeIntScalar(first < 0x80 ? first : 0);
                out.writeIntScalar(1);
                out.writeLongScalar(cumulativeGas);
                out.writeEmptyList();
                out.endList();
              }));
    }
    final List<AccountChanges> changed =
        nonceChanges.entrySet().stream()
            .map(
                account ->
                    new AccountChanges(
                        account.getKey(),
                        List.of(),
                        List.of(),
                        List.of(),
                        account.getValue().entrySet().stream()
                            .map(change -> new NonceChange(change.getKey(), change.getValue()))
                            .toList(),
                        codeChanges.getOrDefault(account.getKey(), new TreeMap<>()).entrySet()
                            .stream()
                            .map(change -> new CodeChange(change.getKey(), change.getValue()))
                            .toList()))
            .toList();
    return new Mined(included, receipts, gasUsed, changed);
  }

  private long nonce(final Bytes32 root, final Address address) {
    return state
        .account(root, address.addressHash().getBytes())
        .map(PatriciaTrieAccountValue::getNonce)
        .orElse(0L);
  }

  private void add(final Block block) {
    byNumber.put(block.header().getNumber(), block);
    byHash.put(block.header().getHash(), block);
    final Bytes32 root = block.header().getStateRoot().getBytes();
    recentRoots.addLast(root);
    servedRoots.add(root);
    if (recentRoots.size() > SERVED_STATES) {
      final Bytes32 dropped = recentRoots.removeFirst();
      if (!recentRoots.contains(dropped)) {
        servedRoots.remove(dropped);
      }
    }
    head = block;
    if (block.header().getNumber() % PRUNE_EVERY == 0) {
      state.retainOnly(Set.copyOf(recentRoots));
    }
  }

  /** Zero once the total difficulty reached the terminal one, else 1: no work is done here. */
  private Difficulty difficulty(final Block parent) {
    final Optional<UInt256> terminal = options.getTerminalTotalDifficulty();
    return terminal.isPresent()
            && parent.totalDifficulty().toUInt256().compareTo(terminal.get()) >= 0
        ? Difficulty.ZERO
        : Difficulty.of(1);
  }

  /** The base fee after a parent, as EIP-1559 moves it towards half the gas limit used. */
  private static Wei baseFee(final BlockHeader parent) {
    if (parent.getBaseFee().isEmpty()) {
      return INITIAL_BASE_FEE;
    }
    final BigInteger fee = parent.getBaseFee().get().toBigInteger();
    final long target = Math.max(1, parent.getGasLimit() / 2);
    final long used = parent.getGasUsed();
    if (used == target) {
      return Wei.of(fee);
    }
    final BigInteger delta =
        fee.multiply(BigInteger.valueOf(Math.abs(used - target)))
            .divide(BigInteger.valueOf(target))
            .divide(BigInteger.valueOf(8));
    return used > target
        ? Wei.of(fee.add(delta.max(BigInteger.ONE)))
        : Wei.of(fee.subtract(delta));
  }

  private static long excessBlobGas(final BlockHeader parent) {
    final long excess =
        parent.getExcessBlobGas().orElse(0L) + parent.getBlobGasUsed().orElse(0L);
    return Math.max(0, excess - BLOB_GAS_TARGET);
  }

  /** The requests hash of a block without requests: sha256 of nothing. */
  private static Hash emptyRequestsHash() {
    return Hash.wrap(Bytes32.wrap(Hashing.sha256().hashBytes(new byte[0]).asBytes()));
  }

  private static boolean activeAt(final OptionalLong activation, final long value) {
    return activation.isPresent() && activation.getAsLong() <= value;
  }

  /** A genesis allocation as final changes, so the genesis state is built like any other. */
  private static AccountFinalChanges allocation(final GenesisAccount account) {
    return new AccountFinalChanges(
        account.address(),
        Optional.of(account.nonce()),
        Optional.of(account.balance()),
        Optional.of(account.code()),
        account.storage().entrySet().stream()
            .map(slot -> new StorageFinalChange(new StorageSlotKey(slot.getKey()), slot.getValue()))
            .toList());
  }
}
