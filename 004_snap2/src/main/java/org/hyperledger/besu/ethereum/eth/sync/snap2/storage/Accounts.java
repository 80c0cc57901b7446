package org.hyperledger.besu.ethereum.eth.sync.snap2.storage;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;

/** Helpers around the {@link PatriciaTrieAccountValue} accounts that snap2 reads and writes. */
public final class Accounts {

  /** The marker for an account whose storage-trie root the sync doesn't know. */
  public static final Hash UNKNOWN_STORAGE_ROOT = Hash.ZERO;

  private Accounts() {}

  /**
   * Reads one RLP-encoded account. encode writes the same form back.
   */
  public static PatriciaTrieAccountValue decode(final Bytes rlp) {
    return PatriciaTrieAccountValue.readFrom(RLP.input(rlp));
  }

  public static Bytes encode(final PatriciaTrieAccountValue account) {
    return RLP.encode(account::writeTo);
  }

  /**
   * Builds a new value that copies nonce, balance and code hash and replaces only the storage
   * root.
   */
  public static PatriciaTrieAccountValue withStorageRoot(
      final PatriciaTrieAccountValue account, final Hash storageRoot) {
    return new PatriciaTrieAccountValue(
        account.getNonce(), account.getBalance(), storageRoot, account.getCodeHash());
  }
}
