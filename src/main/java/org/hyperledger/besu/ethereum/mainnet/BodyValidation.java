package org.hyperledger.besu.ethereum.mainnet;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.MerkleTrie;
import org.hyperledger.besu.ethereum.trie.patricia.StoredMerklePatriciaTrie;

/**
 * The roots and hashes a block header commits its body to. The roots of lists are those of Merkle
 * Patricia tries that map RLP(index) to each item's encoding.
 */
public final class BodyValidation {

  private BodyValidation() {}

  /**
   * The transactions root.
   *
   * @param encodedTransactions each transaction's encoding (type || payload for a typed one)
   * @return the root
   */
  public static Hash transactionsRoot(final List<Bytes> encodedTransactions) {
    return indexedTrieRoot(encodedTransactions);
  }

  /**
   * The ommers hash: Keccak-256 of the RLP list of ommer headers.
   *
   * @param ommersRlp the list
   * @return the hash
   */
  public static Hash ommersHash(final Bytes ommersRlp) {
    return Hash.hash(ommersRlp);
  }

  /**
   * The withdrawals root.
   *
   * @param withdrawalsRlp each withdrawal's RLP
   * @return the root
   */
  public static Hash withdrawalsRoot(final List<Bytes> withdrawalsRlp) {
    return indexedTrieRoot(withdrawalsRlp);
  }

  /**
   * The receipts root.
   *
   * @param encodedReceipts each receipt as the receipts trie holds it
   * @return the root
   */
  public static Hash receiptsRoot(final List<Bytes> encodedReceipts) {
    return indexedTrieRoot(encodedReceipts);
  }

  /**
   * The block access list hash: Keccak-256 of the list's RLP.
   *
   * @param rawBalRlp the list's RLP
   * @return the hash
   */
  public static Hash balHash(final Bytes rawBalRlp) {
    return Hash.hash(rawBalRlp);
  }

  /** The root of the trie mapping RLP(i) to {@code values.get(i)}, built in memory. */
  private static Hash indexedTrieRoot(final List<Bytes> values) {
    final StoredMerklePatriciaTrie<Bytes, Bytes> trie =
        new StoredMerklePatriciaTrie<>(
            (location, hash) -> Optional.empty(),
            MerkleTrie.EMPTY_TRIE_NODE_HASH,
            Function.identity(),
            Function.identity());
    for (int i = 0; i < values.size(); i++) {
      final int index = i;
      trie.put(RLP.encode(out -> out.writeIntScalar(index)), values.get(i));
    }
    return Hash.wrap(trie.getRootHash());
  }
}
