/*
 * Opens a RocksDB-backed DefaultBlockchain in a temporary directory, on a genesis built from a
 * JSON string, and feeds it hand-built headers. The first test covers the number index, stored and
 * summed total difficulties, and removal from the canonical index. It also checks that the head
 * and the floor markers survive closing and reopening, and that a different genesis is refused.
 * The second test appends a body-carrying block and checks the head, the total difficulty and the
 * single BlockAddedEvent sent to an observer.
 */
package org.hyperledger.besu.ethereum.chain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.config.GenesisConfig;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.core.SyncBlockWithReceipts;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.storage.keyvalue.RocksDBStorageProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultBlockchainTest {

  @TempDir Path dir;

  /**
   * The difficulty is a parameter so that genesis(2) gives a different genesis from genesis(1),
   * which the reopen check relies on.
   */
  private static SyncBlock genesis(final long difficulty) {
    return GenesisState.fromConfig(
            GenesisConfig.fromConfig("{\"gasLimit\":\"0x1000\",\"difficulty\":" + difficulty + "}"))
        .getBlock();
  }

  // headers 1..count above the parent, block n with difficulty n + 1
  private static List<BlockHeader> headers(final BlockHeader parent, final int count) {
    final List<BlockHeader> headers = new ArrayList<>();
    BlockHeader last = parent;
    for (int i = 0; i < count; i++) {
      // Each header points at the previous one's hash, so the list forms a chain. Its timestamps
      // rise by 12 per block. From genesis, count 5 gives numbers 1 to 5 with difficulties 2 to 6.
      final long number = last.getNumber() + 1;
      last =
          new BlockHeader(
              last.getHash(), Hash.EMPTY_LIST_HASH, Address.ZERO, Hash.EMPTY_TRIE_HASH,
              Hash.EMPTY_TRIE_HASH, Hash.EMPTY_TRIE_HASH, Bytes.wrap(new byte[256]),
              Difficulty.of(number + 1), number, 0x1000, 0, number * 12, Bytes.EMPTY, Hash.ZERO,
              0, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
              Optional.empty(), Optional.empty(), Optional.empty());
      headers.add(last);
    }
    return headers;
  }

  private static SyncBlockWithReceipts block(final BlockHeader header, final SyncBlockBody body) {
    // The block is wrapped with an empty receipt list.
    return new SyncBlockWithReceipts(new SyncBlock(header, body), List.of());
  }

  @Test
  void syncWritesIndexByNumberSumTotalsAndPersist() {
    final List<BlockHeader> h;
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      final DefaultBlockchain chain = DefaultBlockchain.create(provider, genesis(1));
      h = headers(chain.getGenesisBlockHeader(), 5);
      // Stored without a total difficulty, so block 1 has none recorded until the sum below is
      // run.
      chain.storeBlockHeaders(h.subList(0, 3));
      // The overload takes a total difficulty, and the last header, block 5, is recorded with 100.
      chain.storeBlockHeaders(h.subList(3, 5), Difficulty.of(100));
      // Lookup by number 3 finds the third header, so storing headers also fills the number index.
      assertThat(chain.getBlockHeader(3).map(BlockHeader::getHash)).contains(h.get(2).getHash());
      assertThat(chain.getTotalDifficultyByHash(h.get(4).getHash())).contains(Difficulty.of(100));
      assertThat(chain.getTotalDifficultyByHash(h.get(0).getHash())).isEmpty();

      // 1 at genesis, then 2 + 3 + 4
      assertThat(chain.unsafeStoreSyncTotalDifficulties(0, Difficulty.of(1), 3))
          .isEqualTo(Difficulty.of(10));
      // Block 2 gets 1 + 2 + 3 = 6, so the call writes a running total for each block it passes,
      // not only the final 10.
      assertThat(chain.getTotalDifficultyByHash(h.get(1).getHash())).contains(Difficulty.of(6));

      // the entry of block 2 stays, 3 and 4 go, 5 is beyond the range
      chain.unsafeRemoveCanonicalIndexRange(2, 4);
      // Block 2 keeps its entry while block 3 loses its entry; block 5, outside the range, keeps
      // its entry too.
      assertThat(chain.blockIsOnCanonicalChain(h.get(1).getHash())).isTrue();
      assertThat(chain.getBlockHashByNumber(3)).isEmpty();
      assertThat(chain.getBlockHashByNumber(4)).isEmpty();
      assertThat(chain.blockIsOnCanonicalChain(h.get(2).getHash())).isFalse();
      assertThat(chain.getBlockHashByNumber(5)).contains(h.get(4).getHash());

      // The head is set to block 2 with the total of 6 computed above, so head and difficulty stay
      // consistent.
      chain.unsafeSetChainHead(h.get(1), Difficulty.of(6));
      chain.unsafeSetSyncFloor(0);
      chain.unsafeSetBodiesFrom(2);
    }
    // The same directory is reopened with a new provider to prove the head and the markers were
    // persisted.
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      final DefaultBlockchain chain = DefaultBlockchain.create(provider, genesis(1));
      assertThat(chain.getChainHeadHash()).isEqualTo(h.get(1).getHash());
      assertThat(chain.getChainHeadBlockNumber()).isEqualTo(2);
      assertThat(chain.getSyncFloor()).contains(0L);
      assertThat(chain.getBodiesFrom()).contains(2L);
      // A genesis with difficulty 2 has another hash, so create refuses the existing store.
      assertThatThrownBy(() -> DefaultBlockchain.create(provider, genesis(2)))
          .isInstanceOf(IllegalStateException.class);
    }
  }

  @Test
  void appendedBlockBecomesHeadAndIsObserved() {
    try (RocksDBStorageProvider provider = new RocksDBStorageProvider(dir)) {
      final DefaultBlockchain chain = DefaultBlockchain.create(provider, genesis(1));
      final List<BlockHeader> h = headers(chain.getGenesisBlockHeader(), 2);
      // one typed transaction, type 2 with an empty payload list
      final SyncBlockBody body =
          SyncBlockBody.readFrom(RLP.input(Bytes.fromHexString("0xc5c38202c0c0")));
      // The observer is registered before any append, so every event is caught.
      final List<BlockAddedEvent> events = new ArrayList<>();
      chain.observeBlockAdded(events::add);

      // block 2 does not extend the head, genesis
      assertThatThrownBy(() -> chain.appendBlock(block(h.get(1), body)))
          .isInstanceOf(IllegalArgumentException.class);
      // Block 1 extends genesis, so this append is accepted.
      chain.appendBlock(block(h.get(0), body));

      assertThat(chain.getChainHeadHeader().getHash()).isEqualTo(h.get(0).getHash());
      // Genesis difficulty 1 plus block 1's difficulty 2 gives 3.
      assertThat(chain.getTotalDifficultyByHash(h.get(0).getHash())).contains(Difficulty.of(3));
      // Exactly one event: the rejected append above sent none.
      assertThat(events).hasSize(1);
      // The event lists the transaction as its type byte followed by its payload.
      assertThat(events.getFirst().transactions()).containsExactly(Bytes.fromHexString("0x02c0"));
    }
  }
}
