package org.hyperledger.besu.ethereum.mainnet.block.access.list;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.StorageSlotKey;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.AccountChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.BalanceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.CodeChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.NonceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.StorageChange;

/** The post-block state a block access list gives: per account, the last value of each field. */
public final class BlockAccessListChanges {

  private BlockAccessListChanges() {}

  /**
   * Gives, for every account of the list, the value of each changed field at the highest block
   * access index that changed it. Storage reads are left out.
   *
   * @param blockAccessList the block access list
   * @return one entry per account, in the list's order
   */
  public static List<AccountFinalChanges> latestChanges(final BlockAccessList blockAccessList) {
    return blockAccessList.accountChanges().stream()
        .map(BlockAccessListChanges::latest)
        .toList();
  }

  private static AccountFinalChanges latest(final AccountChanges account) {
    return new AccountFinalChanges(
        account.address(),
        last(account.nonceChanges(), NonceChange::index).map(NonceChange::nonce),
        last(account.balanceChanges(), BalanceChange::index).map(BalanceChange::balance),
        last(account.codeChanges(), CodeChange::index).map(CodeChange::code),
        account.storageChanges().stream()
            .flatMap(
                slot ->
                    last(slot.changes(), StorageChange::index)
                        .map(
                            change ->
                                new StorageFinalChange(
                                    new StorageSlotKey(slot.slot()), change.value()))
                        .stream())
            .toList());
  }

  private static <T> Optional<T> last(final List<T> changes, final ToIntFunction<T> index) {
    return changes.stream().max(Comparator.comparingInt(index));
  }

  /**
   * The final values of the fields an account's changes touched.
   *
   * @param address the account
   * @param nonce the last nonce, if it changed
   * @param balance the last balance, if it changed
   * @param code the last code, if it changed; empty bytes when the code was cleared
   * @param storageChanges the last value of every slot written
   */
  public record AccountFinalChanges(
      Address address,
      Optional<Long> nonce,
      Optional<Wei> balance,
      Optional<Bytes> code,
      List<StorageFinalChange> storageChanges) {

    /**
     * Tells whether the account's nonce, balance, code or storage changed; reads do not count.
     *
     * @return true if any field changed
     */
    public boolean hasAnyChange() {
      return nonce.isPresent()
          || balance.isPresent()
          || code.isPresent()
          || !storageChanges.isEmpty();
    }
  }

  /**
   * The last value written to a slot; zero means the slot was cleared.
   *
   * @param slot the slot
   * @param value the value after the block
   */
  public record StorageFinalChange(StorageSlotKey slot, UInt256 value) {}
}
