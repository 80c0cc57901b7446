/*
 * Checks the compact encoding of nibble paths against fixed bytes in both directions, where a
 * trailing nibble 16 marks a leaf. The high nibble of the first byte is the flag: 0 or 2 for an
 * even path padded with a zero nibble, 1 or 3 for an odd path whose first nibble shares the byte.
 */
package org.hyperledger.besu.ethereum.trie;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.apache.tuweni.bytes.Bytes;
import org.junit.jupiter.api.Test;

class CompactEncodingTest {

  @Test
  void encodesAndDecodesTheFourFlagCases() {
    // Five nibbles and no terminator: the path is odd, so flag 1 and nibble 1 form 0x11.
    assertRoundTrip(Bytes.of(1, 2, 3, 4, 5), "0x112345");
    assertRoundTrip(Bytes.of(0, 1, 2, 3, 4, 5), "0x00012345");
    // Six nibbles with a terminator: flag 2 and a padding 0 give 0x20, then 0f 1c b8.
    assertRoundTrip(Bytes.of(0, 15, 1, 12, 11, 8, 16), "0x200f1cb8");
    assertRoundTrip(Bytes.of(15, 1, 12, 11, 8, 16), "0x3f1cb8");
    // A terminator alone leaves an empty leaf path, so the result is just the flag byte.
    assertRoundTrip(Bytes.of(16), "0x20");
  }

  @Test
  void refusesABadFlagOrPadding() {
    // Flag nibble 4 is outside 0..3; 0x2512 is even but pads with 5 instead of 0; empty input has
    // no flag.
    assertThatThrownBy(() -> CompactEncoding.decode(Bytes.fromHexString("0x4012")))
        .isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> CompactEncoding.decode(Bytes.fromHexString("0x2512")))
        .isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> CompactEncoding.decode(Bytes.EMPTY))
        .isInstanceOf(IllegalArgumentException.class);
  }

  private static void assertRoundTrip(final Bytes path, final String encoded) {
    assertThat(CompactEncoding.encode(path)).isEqualTo(Bytes.fromHexString(encoded));
    assertThat(CompactEncoding.decode(Bytes.fromHexString(encoded))).isEqualTo(path);
  }
}
