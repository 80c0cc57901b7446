package org.hyperledger.besu.ethereum.trie.common;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/** An account as the state trie holds it: the list [nonce, balance, storageRoot, codeHash]. */
public final class PatriciaTrieAccountValue {

  private final long nonce;
  private final Wei balance;
  private final Hash storageRoot;
  private final Hash codeHash;

  /**
   * Creates the account value.
   *
   * @param nonce the nonce
   * @param balance the balance
   * @param storageRoot the root hash of the account's storage trie
   * @param codeHash the hash of the account's code
   */
  public PatriciaTrieAccountValue(
      final long nonce, final Wei balance, final Hash storageRoot, final Hash codeHash) {
    this.nonce = nonce;
    this.balance = balance;
    this.storageRoot = storageRoot;
    this.codeHash = codeHash;
  }

  /**
   * Reads the 4-item account list.
   *
   * @param in the input positioned at the list
   * @return the account value
   */
  public static PatriciaTrieAccountValue readFrom(final RLPInput in) {
    in.enterList();
    final long nonce = in.readLongScalar();
    final Wei balance = Wei.of(in.readUInt256Scalar());
    final Hash storageRoot = Hash.wrap(in.readBytes32());
    final Hash codeHash = Hash.wrap(in.readBytes32());
    in.leaveList();
    return new PatriciaTrieAccountValue(nonce, balance, storageRoot, codeHash);
  }

  /**
   * Writes the 4-item account list, scalars in minimal form.
   *
   * @param out the output
   */
  public void writeTo(final RLPOutput out) {
    out.startList();
    out.writeLongScalar(nonce);
    out.writeUInt256Scalar(balance.toUInt256());
    out.writeBytes(storageRoot.getBytes());
    out.writeBytes(codeHash.getBytes());
    out.endList();
  }

  public long getNonce() {
    return nonce;
  }

  public Wei getBalance() {
    return balance;
  }

  public Hash getStorageRoot() {
    return storageRoot;
  }

  public Hash getCodeHash() {
    return codeHash;
  }
}
