/*
 * Encodes an account with nonce 0, balance 256 and the empty storage root and code hash, then
 * compares the result with hand-built bytes and decodes each field back.
 */
package org.hyperledger.besu.ethereum.trie.common;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.junit.jupiter.api.Test;

class PatriciaTrieAccountValueTest {

  @Test
  void encodesTheFourItemListWithMinimalScalars() {
    final var account =
        new PatriciaTrieAccountValue(0, Wei.of(256), Hash.EMPTY_TRIE_HASH, Hash.EMPTY);
    final Bytes rlp = RLP.encode(account::writeTo);
    // Trace: the payload is 1 (80) + 3 (82 0100) + 33 (a0 and the storage root) + 33 (a0 and the
    // code hash) = 70 = 0x46, so the list header is f8 46.
    assertThat(rlp)
        .isEqualTo(
            Bytes.fromHexString(
                "0xf84680820100a0"
                    + Hash.EMPTY_TRIE_HASH.toHexString().substring(2)
                    + "a0"
                    + Hash.EMPTY.toHexString().substring(2)));

    final var decoded = PatriciaTrieAccountValue.readFrom(RLP.input(rlp));
    assertThat(decoded.getNonce()).isZero();
    assertThat(decoded.getBalance()).isEqualTo(Wei.of(256));
    assertThat(decoded.getStorageRoot()).isEqualTo(Hash.EMPTY_TRIE_HASH);
    assertThat(decoded.getCodeHash()).isEqualTo(Hash.EMPTY);
  }
}
