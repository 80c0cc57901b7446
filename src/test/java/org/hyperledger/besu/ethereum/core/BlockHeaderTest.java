/*
 * Builds a header from the mainnet genesis field values and checks its hash against a fixed value.
 * It also checks that writing the header as RLP and reading it back keeps the hash, both without
 * the optional trailing fields and with all of them present.
 */
package org.hyperledger.besu.ethereum.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.junit.jupiter.api.Test;

class BlockHeaderTest {

  /**
   * The base fee is passed as given. The six fields after it are filled exactly when bal is
   * present, each with a fixed value, so bal present means every optional field is set.
   */
  private static BlockHeader mainnetGenesis(final Optional<Wei> baseFee, final Optional<Hash> bal) {
    final Hash emptyTrie = Hash.EMPTY_TRIE_HASH;
    return new BlockHeader(
        Hash.ZERO,
        Hash.EMPTY_LIST_HASH,
        Address.ZERO,
        Hash.fromHexString("0xd7f8974fb5ac78d9ac099b9ad5018bedc2ce0a72dad1827a1709da30580f0544"),
        emptyTrie,
        emptyTrie,
        Bytes.wrap(new byte[256]),
        Difficulty.of(0x400000000L),
        0,
        5000,
        0,
        0,
        Bytes.fromHexString("0x11bbe8db4e347b4e8c937c1c8370e4b5ed33adb3db69cbdb7a38e1e50b1b82fa"),
        Hash.ZERO,
        0x42,
        baseFee,
        bal.map(unused -> emptyTrie),
        bal.map(unused -> 0L),
        bal.map(unused -> 0L),
        bal.map(unused -> Hash.ZERO),
        bal.map(unused -> Hash.EMPTY),
        bal);
  }

  @Test
  void hashOfTheMainnetGenesisHeader() {
    // With both optionals empty, the header keeps only the original fields that the fixed hash
    // below is taken from.
    final BlockHeader genesis = mainnetGenesis(Optional.empty(), Optional.empty());
    assertThat(genesis.getHash())
        .isEqualTo(
            Hash.fromHexString(
                "0xd4e56740f876aef8c010b86a40d5f56745a118d0906a34e69aec8c0db1cb8fa3"));
    // Decoding the encoding and hashing again must give the same hash, so writeTo and readFrom
    // agree on every field.
    assertThat(BlockHeader.readFrom(RLP.input(RLP.encode(genesis::writeTo))).getHash())
        .isEqualTo(genesis.getHash());
  }

  @Test
  void optionalFieldsSurviveTheRoundTrip() {
    final Hash bal = Hash.hash(Bytes.of(1));
    final BlockHeader header = mainnetGenesis(Optional.of(Wei.of(7)), Optional.of(bal));
    // With all optional fields set, the decode must still place each one correctly, or the bal
    // hash or the overall hash would differ.
    final BlockHeader decoded = BlockHeader.readFrom(RLP.input(RLP.encode(header::writeTo)));
    assertThat(decoded.getBalHash()).contains(bal);
    assertThat(decoded.getHash()).isEqualTo(header.getHash());
  }
}
