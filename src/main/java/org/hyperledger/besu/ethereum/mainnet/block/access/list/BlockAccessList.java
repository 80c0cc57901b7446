package org.hyperledger.besu.ethereum.mainnet.block.access.list;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/**
 * The access list of one block: for every account touched, the storage slots written (with each
 * value per block access index) and read, and the balance, nonce and code changes, each tagged
 * with the block access index of the transaction that made it (0 before the transactions, n + 1
 * after the n transactions).
 *
 * <p>RLP: {@code [[address, [[slot, [[index, value], ...]], ...], [slot, ...], [[index, balance],
 * ...], [[index, nonce], ...], [[index, code], ...]], ...]}, slots and values as scalars.
 *
 * @param accountChanges the changes per account
 */
public record BlockAccessList(List<AccountChanges> accountChanges) {

  /**
   * Decodes a block access list from its RLP.
   *
   * @param rlp the encoded list
   * @return the block access list
   */
  public static BlockAccessList fromBytes(final Bytes rlp) {
    final RLPInput in = RLP.input(rlp);
    final BlockAccessList list = readFrom(in);
    if (!in.isDone()) {
      throw new RLPException("trailing data after a block access list");
    }
    return list;
  }

  /**
   * Reads a block access list.
   *
   * @param in the input, positioned at the list
   * @return the block access list
   */
  public static BlockAccessList readFrom(final RLPInput in) {
    return new BlockAccessList(in.readList(AccountChanges::readFrom));
  }

  /**
   * Writes the block access list as RLP.
   *
   * @param out the output
   */
  public void writeTo(final RLPOutput out) {
    out.writeList(accountChanges, AccountChanges::writeTo);
  }

  /**
   * The changes of one account.
   *
   * @param address the account
   * @param storageChanges the slots written, with their values per index
   * @param storageReads the slots only read
   * @param balanceChanges the balance after each index that changed it
   * @param nonceChanges the nonce after each index that changed it
   * @param codeChanges the code after each index that changed it
   */
  public record AccountChanges(
      Address address,
      List<SlotChanges> storageChanges,
      List<UInt256> storageReads,
      List<BalanceChange> balanceChanges,
      List<NonceChange> nonceChanges,
      List<CodeChange> codeChanges) {

    static AccountChanges readFrom(final RLPInput in) {
      in.enterList();
      final AccountChanges changes =
          new AccountChanges(
              Address.wrap(in.readBytes()),
              in.readList(SlotChanges::readFrom),
              in.readList(RLPInput::readUInt256Scalar),
              in.readList(BalanceChange::readFrom),
              in.readList(NonceChange::readFrom),
              in.readList(CodeChange::readFrom));
      in.leaveList();
      return changes;
    }

    void writeTo(final RLPOutput out) {
      out.startList();
      out.writeBytes(address.getBytes());
      out.writeList(storageChanges, SlotChanges::writeTo);
      out.writeList(storageReads, (slot, o) -> o.writeUInt256Scalar(slot));
      out.writeList(balanceChanges, BalanceChange::writeTo);
      out.writeList(nonceChanges, NonceChange::writeTo);
      out.writeList(codeChanges, CodeChange::writeTo);
      out.endList();
    }
  }

  /**
   * The writes to one storage slot.
   *
   * @param slot the slot key
   * @param changes the value after each index that wrote it
   */
  public record SlotChanges(UInt256 slot, List<StorageChange> changes) {

    static SlotChanges readFrom(final RLPInput in) {
      in.enterList();
      final SlotChanges changes =
          new SlotChanges(in.readUInt256Scalar(), in.readList(StorageChange::readFrom));
      in.leaveList();
      return changes;
    }

    void writeTo(final RLPOutput out) {
      out.startList();
      out.writeUInt256Scalar(slot);
      out.writeList(changes, StorageChange::writeTo);
      out.endList();
    }
  }

  /**
   * A slot value written at a block access index.
   *
   * @param index the block access index
   * @param value the value after the write
   */
  public record StorageChange(int index, UInt256 value) {

    static StorageChange readFrom(final RLPInput in) {
      in.enterList();
      final StorageChange change = new StorageChange(in.readIntScalar(), in.readUInt256Scalar());
      in.leaveList();
      return change;
    }

    void writeTo(final RLPOutput out) {
      out.startList();
      out.writeIntScalar(index);
      out.writeUInt256Scalar(value);
      out.endList();
    }
  }

  /**
   * A balance at a block access index.
   *
   * @param index the block access index
   * @param balance the balance after the change
   */
  public record BalanceChange(int index, Wei balance) {

    static BalanceChange readFrom(final RLPInput in) {
      in.enterList();
      final BalanceChange change =
          new BalanceChange(in.readIntScalar(), Wei.of(in.readUInt256Scalar()));
      in.leaveList();
      return change;
    }

    void writeTo(final RLPOutput out) {
      out.startList();
      out.writeIntScalar(index);
      out.writeUInt256Scalar(balance.toUInt256());
      out.endList();
    }
  }

  /**
   * A nonce at a block access index.
   *
   * @param index the block access index
   * @param nonce the nonce after the change
   */
  public record NonceChange(int index, long nonce) {

    static NonceChange readFrom(final RLPInput in) {
      in.enterList();
      final NonceChange change = new NonceChange(in.readIntScalar(), in.readLongScalar());
      in.leaveList();
      return change;
    }

    void writeTo(final RLPOutput out) {
      out.startList();
      out.writeIntScalar(index);
      out.writeLongScalar(nonce);
      out.endList();
    }
  }

  /**
   * A code at a block access index.
   *
   * @param index the block access index
   * @param code the code after the change, empty when cleared
   */
  public record CodeChange(int index, Bytes code) {

    static CodeChange readFrom(final RLPInput in) {
      in.enterList();
      final CodeChange change = new CodeChange(in.readIntScalar(), in.readBytes());
      in.leaveList();
      return change;
    }

    void writeTo(final RLPOutput out) {
      out.startList();
      out.writeIntScalar(index);
      out.writeBytes(code);
      out.endList();
    }
  }
}
