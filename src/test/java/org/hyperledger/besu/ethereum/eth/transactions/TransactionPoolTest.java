/*
 * Runs a TransactionPool over a real Forest world state and blockchain to test its nonce rules for
 * senders involved in code delegation. The helper pool writes a genesis in which one sender is
 * already delegated, and optionally a later state in the same storage. It builds the protocol
 * context and hands the pool a shared PerSenderPendingTransactions that the tests inspect
 * directly. One test checks the result of each submitted transaction and that gossip reaches the
 * pool. The other appends a block whose transaction delegates an authority and checks which of its
 * pending transactions survive.
 */
package org.hyperledger.besu.ethereum.eth.transactions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hyperledger.besu.ethereum.eth.transactions.TransactionAddedResult.ADDED;
import static org.hyperledger.besu.ethereum.eth.transactions.TransactionAddedResult.DELEGATION_AUTHORITY_HAS_PENDING_TRANSACTIONS;
import static org.hyperledger.besu.ethereum.eth.transactions.TransactionAddedResult.NONCE_ALREADY_CONSUMED_FOR_SENDER;
import static org.hyperledger.besu.ethereum.eth.transactions.TransactionAddedResult.NONCE_TOO_FAR_IN_FUTURE_FOR_SENDER;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.CodeDelegation;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.TransactionType;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.ProtocolContext;
import org.hyperledger.besu.ethereum.chain.DefaultBlockchain;
import org.hyperledger.besu.ethereum.chain.GenesisState;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.core.Secp256k1;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.core.SyncBlockWithReceipts;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.ethereum.eth.messages.TransactionsMessage;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
import org.hyperledger.besu.ethereum.trie.forest.storage.ForestWorldStateKeyValueStorage;
import org.hyperledger.besu.ethereum.worldstate.WorldStateArchive;
import org.hyperledger.besu.ethereum.worldstate.WorldStateStorageCoordinator;
import org.hyperledger.besu.services.TransactionPoolValidatorServiceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionPoolTest {

  /**
   * Chain id 1, used both to sign transactions and to sign delegation tuples.
   */
  private static final BigInteger CHAIN = BigInteger.ONE;
  private static final Address TARGET = Address.fromHexString("0x" + "0c".repeat(20));
  // senders: plain, delegated at genesis, sponsor, sponsored signer, self-delegating, authority
  private static final BigInteger PLAIN = BigInteger.valueOf(11);
  /**
   * Small integers used directly as private keys, one per sender role listed above.
   */
  private static final BigInteger DELEGATED = BigInteger.valueOf(12);
  private static final BigInteger SPONSOR = BigInteger.valueOf(13);
  private static final BigInteger SIGNER = BigInteger.valueOf(14);
  private static final BigInteger SELF = BigInteger.valueOf(15);
  private static final BigInteger AUTHORITY = BigInteger.valueOf(16);

  @TempDir Path dir;

  /**
   * Shared with the pool through the supplier in pool, so assertions can read the pool's pending
   * set.
   */
  private final PendingTransactions pending = new PerSenderPendingTransactions();
  /**
   * Set by pool so the block test can reach the chain.
   */
  private ProtocolContext context;

  private static Transaction tx(
      final BigInteger key, final long nonce, final CodeDelegation... tuples) {
    // A transaction with tuples becomes a DELEGATE_CODE transaction and one without becomes
    // EIP1559; every one has zero fees, gas 100,000, zero value, no data and TARGET as recipient.
    return Transaction.sign(
        tuples.length == 0 ? TransactionType.EIP1559 : TransactionType.DELEGATE_CODE,
        CHAIN, nonce, Wei.ZERO, Wei.ZERO, 100_000, Optional.of(TARGET), Wei.ZERO, Bytes.EMPTY,
        List.of(tuples), key);
  }

  private static CodeDelegation tuple(final BigInteger key, final long nonce) {
    // A delegation to TARGET signed by key at the given nonce on chain 1.
    return CodeDelegation.sign(CHAIN, TARGET, nonce, key);
  }

  // a state where the key's account is delegated to TARGET with the given nonce
  private static GenesisState state(final BigInteger key, final long nonce) {
    // Builds a genesis with gas limit 0x1000 and one account for key, holding balance 1, the given
    // nonce and code marking delegation to TARGET.
    return GenesisState.fromConfig(
        GenesisConfig.fromConfig(
            "{\"gasLimit\":\"0x1000\",\"alloc\":{\"" + Secp256k1.address(key)
                + "\":{\"balance\":\"1\",\"nonce\":\"" + nonce + "\",\"code\":\"0xef0100"
                + TARGET.toString().substring(2) + "\"}}}"));
  }

  private List<TransactionAddedResult> add(final TransactionPool pool, final Transaction... txs) {
    // Joins the returned future, so results are available, one per transaction in submission
    // order.
    return pool.addRemoteTransactions(List.of(txs)).join();
  }

  @Test
  void takesValidTransactionsAndRefusesByEachDelegationRule() {
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      final TransactionPool pool = pool(provider, null);
      assertThat(add(pool, tx(PLAIN, 0))).isEmpty(); // disabled until in sync
      pool.setEnabled();
      // Ten transactions go in one batch and ten results come back in the same order, so each
      // rule's outcome sits at the index of its transaction.
      assertThat(
              add(
                  pool,
                  tx(PLAIN, 0),
                  // 1: delegated at the head, only its head nonce 0 is allowed
                  tx(DELEGATED, 1),
                  // 2: the signer's pending tuple in another's transaction allows up to nonce 1
                  tx(SPONSOR, 0, tuple(SIGNER, 0)),
                  tx(SIGNER, 2),
                  // 3: nonce 0 delegating itself consumes nonce 1 and allows up to 2
                  tx(SELF, 0, tuple(SELF, 1)),
                  tx(SELF, 1),
                  tx(SELF, 3),
                  // 4: delegating an authority whose pending nonce 2 it would then refuse
                  tx(AUTHORITY, 0),
                  tx(AUTHORITY, 2),
                  tx(SPONSOR, 1, tuple(AUTHORITY, 0))))
          .containsExactly(
              ADDED,
              NONCE_TOO_FAR_IN_FUTURE_FOR_SENDER,
              ADDED,
              NONCE_TOO_FAR_IN_FUTURE_FOR_SENDER,
              ADDED,
              NONCE_ALREADY_CONSUMED_FOR_SENDER,
              NONCE_TOO_FAR_IN_FUTURE_FOR_SENDER,
              ADDED,
              ADDED,
              DELEGATION_AUTHORITY_HAS_PENDING_TRANSACTIONS);

      // a gossiped typed transaction reaches the pool
      final Transaction gossiped = tx(PLAIN, 1);
      // The gossiped transaction arrives as RLP in a TransactionsMessage rather than through
      // addRemoteTransactions.
      new TransactionsMessageHandler(pool)
          .handle(TransactionsMessage.create(List.of(RLP.encode(gossiped::writeTo))));
      // The empty batch is joined before the check, relying on the ordering noted for the block in
      // the next test.
      add(pool);
      assertThat(pending.containsTransaction(gossiped)).isTrue();
    }
  }

  @Test
  void blockDelegatingAnAuthorityPurgesItsTransactionsAboveItsNonce() {
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      // after block 1 the authority is delegated with nonce 1
      final GenesisState after = state(AUTHORITY, 1);
      final TransactionPool pool = pool(provider, after);
      pool.setEnabled();
      // In genesis the authority has no account and so no delegation, which lets all four nonces 0
      // to 3 enter the pool.
      add(pool, tx(AUTHORITY, 0), tx(AUTHORITY, 1), tx(AUTHORITY, 2), tx(AUTHORITY, 3));

      final DefaultBlockchain chain = (DefaultBlockchain) context.getBlockchain();
      final BlockHeader parent = chain.getChainHeadHeader();
      // Header of block 1 on top of genesis, with the stored post-block state root, difficulty 1,
      // gas limit 0x1000 matching genesis, and timestamp 12.
      final BlockHeader header =
          new BlockHeader(
              parent.getHash(), Hash.EMPTY_LIST_HASH, Address.ZERO,
              after.getBlockHeader().getStateRoot(), Hash.EMPTY_TRIE_HASH, Hash.EMPTY_TRIE_HASH,
              Bytes.wrap(new byte[256]), Difficulty.of(1), 1, 0x1000, 0, 12, Bytes.EMPTY,
              Hash.ZERO, 0, Optional.empty(), Optional.empty(), Optional.empty(),
              Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
      // Body RLP is a list holding a list with the one sponsor transaction that delegates the
      // authority at nonce 0, followed by an empty ommers list.
      final Bytes body =
          RLP.encode(
              out -> {
                out.startList();
                out.startList();
                tx(SPONSOR, 0, tuple(AUTHORITY, 0)).writeTo(out);
                out.endList();
                out.writeEmptyList();
                out.endList();
              });
      chain.appendBlock(
          new SyncBlockWithReceipts(
              new SyncBlock(header, SyncBlockBody.readFrom(RLP.input(body))), List.of()));
      add(pool); // the worker handles the block before this empty batch

      // nonce 0 is used, 2 and 3 are no longer allowed once delegated
      final var authority = pending.getPendingTransactionsFor(Secp256k1.address(AUTHORITY));
      // Only the nonce 1 transaction remains, and the pool holds nothing else, the sponsor's
      // transaction never having been submitted.
      assertThat(authority.nonce()).isEqualTo(1);
      assertThat(authority.pendingTransactions()).extracting(PendingTransaction::getNonce)
          .containsExactly(1L);
      assertThat(pending.size()).isEqualTo(1);
    }
  }

  // genesis has the delegated sender; the forest storage also holds the state of {@code after}
  private TransactionPool pool(final RocksDBStorageProvider provider, final GenesisState after) {
    // Genesis and, when given, the later state go into one Forest storage, so the archive can read
    // both roots.
    final ForestWorldStateKeyValueStorage forest = new ForestWorldStateKeyValueStorage(provider);
    final GenesisState genesis = state(DELEGATED, 0);
    genesis.writeStateTo(forest);
    if (after != null) {
      after.writeStateTo(forest);
    }
    context =
        new ProtocolContext(
            DefaultBlockchain.create(provider, genesis.getBlock()),
            new WorldStateArchive(new WorldStateStorageCoordinator(forest)));
    // The pool gets the shared pending set through a supplier.
    return new TransactionPool(context, new TransactionPoolValidatorServiceImpl(), () -> pending);
  }
}
