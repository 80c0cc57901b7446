/*
 * Checks the RLP codec in both directions. One test writes a seven-item list of scalars, strings,
 * a nested list and an empty list, pins its leading header bytes to fixed hex, and reads every
 * item back in the same order. The other feeds hand-made malformed byte strings to the matching
 * read and expects an RLPException each time.
 */
package org.hyperledger.besu.ethereum.rlp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.math.BigInteger;
import java.util.List;
import java.util.function.Consumer;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;
import org.junit.jupiter.api.Test;

class RLPTest {

  /**
   * Sixty bytes is past the 55-byte short form, so this string takes the long header 0xb8 followed
   * by one length byte, 0x3c.
   */
  private static final Bytes LONG = Bytes.wrap(new byte[60]);

  @Test
  void roundTripsNestedListsStringsAndScalars() {
    final Bytes encoded =
        RLP.encode(
            out -> {
              out.startList();
              out.writeLongScalar(0);
              out.writeLongScalar(256);
              out.writeBytes(LONG);
              out.writeList(List.of(Bytes.of(0x7f), Bytes.EMPTY), (b, o) -> o.writeBytes(b));
              out.writeEmptyList();
              out.writeUInt256Scalar(UInt256.MAX_VALUE);
              out.writeBigIntegerScalar(BigInteger.TWO.pow(70));
              out.endList();
            });
    // Trace: the payload is 1 (0 as 0x80) + 3 (256 as 82 0100) + 62 (LONG) + 3 (c2 7f 80) + 1 (c0)
    // + 33 (a0 plus 32 bytes) + 10 (89 plus the 9 bytes of 2^70) = 113 = 0x71, which needs the
    // long list header f8 71.
    assertThat(encoded.slice(0, 6).toHexString()).isEqualTo("0xf87180820100");
    assertThat(encoded.slice(6, 2).toHexString()).isEqualTo("0xb83c");

    final RLPInput in = RLP.input(encoded);
    // enterList returns the number of items in the list, which is the seven written above.
    assertThat(in.enterList()).isEqualTo(7);
    assertThat(in.readLongScalar()).isZero();
    // Scalar bytes carry no width, so 256 written as a long reads back as an int.
    assertThat(in.readIntScalar()).isEqualTo(256);
    assertThat(in.readBytes()).isEqualTo(LONG);
    assertThat(in.readList(RLPInput::readBytes)).containsExactly(Bytes.of(0x7f), Bytes.EMPTY);
    // readAsRlp keeps the item encoded, so its raw bytes are the single byte of an empty list.
    assertThat(in.readAsRlp().raw()).isEqualTo(RLP.EMPTY_LIST);
    assertThat(in.readUInt256Scalar()).isEqualTo(UInt256.MAX_VALUE);
    assertThat(in.readBigIntegerScalar()).isEqualTo(BigInteger.TWO.pow(70));
    in.leaveList();
    // isDone after leaveList shows that no bytes follow the outer list.
    assertThat(in.isDone()).isTrue();
    assertThat(RLP.decodeOne(RLP.encodeOne(LONG))).isEqualTo(LONG);
  }

  @Test
  void refusesMalformedInput() {
    refuses("b8018f", in -> in.readBytes()); // long form for a short length
    refuses("f80100", in -> in.enterList()); // same for a list
    refuses("820001", in -> in.readLongScalar()); // leading zero in a scalar
    refuses("8105", in -> in.readBytes()); // single byte below 0x80 with a header
    refuses("83aabb", in -> in.readBytes()); // truncated string
    refuses("c30102", in -> in.enterList()); // truncated list
    refuses("80", in -> in.enterList()); // a string is not a list
    // The input holds two one-byte items, and decodeOne refuses anything after the first item.
    assertThatThrownBy(() -> RLP.decodeOne(Bytes.fromHexString("0102")))
        .isInstanceOf(RLPException.class);
  }

  /**
   * .as(hex) labels a failing assertion with the input that was not refused.
   */
  private static void refuses(final String hex, final Consumer<RLPInput> read) {
    assertThatThrownBy(() -> read.accept(RLP.input(Bytes.fromHexString(hex))))
        .as(hex)
        .isInstanceOf(RLPException.class);
  }
}
