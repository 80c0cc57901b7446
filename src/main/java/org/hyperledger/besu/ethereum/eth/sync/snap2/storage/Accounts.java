package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;

/** The encoding of an account, and helpers around its storage root. */
public final class Accounts {

  /** The storage root of an account whose storage root is not known yet. */
  public static final Hash UNKNOWN_STORAGE_ROOT = Hash.ZERO;

  private Accounts() {}

  public static PatriciaTrieAccountValue decode(final Bytes rlp) {
    return PatriciaTrieAccountValue.readFrom(RLP.input(rlp));
  }

  public static Bytes encode(final PatriciaTrieAccountValue account) {
    return RLP.encode(account::writeTo);
  }

  /**
   * Builds a new value; the given account is not changed.
   */
  public static PatriciaTrieAccountValue withStorageRoot(
      final PatriciaTrieAccountValue account, final Hash storageRoot) {
    return new PatriciaTrieAccountValue(
        account.getNonce(), account.getBalance(), storageRoot, account.getCodeHash());
  }

  /** Whether {@code storageRoot} is neither the empty trie root nor the unknown root. */
  public static boolean hasKnownStorageTrie(final Hash storageRoot) {
    // There is no storage trie to look for under either root: the empty root has no nodes, and the
    // unknown root has no real hash.
    return !storageRoot.equals(Hash.EMPTY_TRIE_HASH)
        && !storageRoot.equals(UNKNOWN_STORAGE_ROOT);
  }

  /**
   * The storage root is not considered.
   */
  public static boolean isEmpty(final PatriciaTrieAccountValue account) {
    return account.getNonce() == 0
        && account.getBalance().isZero()
        && account.getCodeHash().equals(Hash.EMPTY);
  }
}
