/*
 * Checks the RLP form of a BlockAccessList and how BlockAccessListChanges.latestChanges reduces
 * it. One test pins the encoding of an account with a single nonce change. The other round trips a
 * list through fromBytes and checks that each field ends at the change with the highest index, and
 * that an account with storage reads only reports no change.
 */
package org.hyperledger.besu.ethereum.mainnet.block.access.list;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.StorageSlotKey;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.AccountChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.BalanceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.CodeChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.NonceChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.SlotChanges;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessList.StorageChange;
import org.hyperledger.besu.ethereum.mainnet.block.access.list.BlockAccessListChanges.StorageFinalChange;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.junit.jupiter.api.Test;

class BlockAccessListTest {

  private static final Address ONE =
      Address.fromHexString("0x0000000000000000000000000000000000000001");

  @Test
  void encodesFieldsInOrder() {
    // [[address, storage changes, storage reads, balance changes, [[index 1, nonce 1]], code]]
    final BlockAccessList list =
        new BlockAccessList(
            List.of(
                new AccountChanges(
                    ONE,
                    List.of(),
                    List.of(),
                    List.of(),
                    List.of(new NonceChange(1, 1)),
                    List.of())));
    // 0x94 prefixes the 20-byte address and each empty field encodes as c0; the nonce field
    // c3c20101 is a list holding the pair [1, 1]. That makes the inner account list 29 bytes (dd)
    // and the outer list 30 bytes (de).
    assertThat(RLP.encode(list::writeTo).toHexString())
        .isEqualTo("0xdedd94" + "00".repeat(19) + "01c0c0c0c3c20101c0");
  }

  @Test
  void decodesToTheLastValueOfEachField() {
    final UInt256 slot = UInt256.valueOf(5);
    // The slot's changes are listed with index 3 before index 1, so the final value must come from
    // the higher index, zero, and not from the one listed last.
    final BlockAccessList list =
        new BlockAccessList(
            List.of(
                new AccountChanges(
                    ONE,
                    List.of(
                        new SlotChanges(
                            slot,
                            List.of(
                                new StorageChange(3, UInt256.ZERO),
                                new StorageChange(1, UInt256.valueOf(9))))),
                    List.of(UInt256.valueOf(6)),
                    List.of(new BalanceChange(1, Wei.of(10)), new BalanceChange(2, Wei.of(4))),
                    List.of(),
                    List.of(new CodeChange(2, Bytes.EMPTY))),
                new AccountChanges(
                    Address.ZERO, List.of(), List.of(slot), List.of(), List.of(), List.of())));

    final BlockAccessList decoded = BlockAccessList.fromBytes(RLP.encode(list::writeTo));

    assertThat(decoded).isEqualTo(list);
    final List<BlockAccessListChanges.AccountFinalChanges> changes =
        BlockAccessListChanges.latestChanges(decoded);
    // No nonce changes give an empty nonce, while the balance change at index 2 wins with 4 wei
    // and the code change leaves present but empty code.
    assertThat(changes.getFirst().nonce()).isEmpty();
    assertThat(changes.getFirst().balance()).contains(Wei.of(4));
    assertThat(changes.getFirst().code()).contains(Bytes.EMPTY);
    // Only the written slot appears, keyed by its slot hash; the read of slot 6 adds no storage
    // change.
    assertThat(changes.getFirst().storageChanges())
        .extracting(change -> change.slot().getSlotHash(), StorageFinalChange::value)
        .containsExactly(tuple(new StorageSlotKey(slot).getSlotHash(), UInt256.ZERO));
    // Reads alone are no change.
    assertThat(changes.getLast().hasAnyChange()).isFalse();
  }
}
