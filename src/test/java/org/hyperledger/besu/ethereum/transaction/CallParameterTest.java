/*
 * Checks that an ImmutableCallParameter built with no fields has an empty payload and no
 * authorizations, that withData supplies the payload, and that build refuses input and data
 * holding different bytes.
 */
package org.hyperledger.besu.ethereum.transaction;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.apache.tuweni.bytes.Bytes;
import org.junit.jupiter.api.Test;

class CallParameterTest {

  @Test
  void builderDefaultsAndPayloadFromData() {
    final ImmutableCallParameter empty = ImmutableCallParameter.builder().build();
    assertThat(empty.getPayload()).isEmpty();
    assertThat(empty.getCodeDelegationAuthorizations()).isEmpty();
    assertThat(empty.withData(Bytes.of(7)).getPayload()).contains(Bytes.of(7));
  }

  @Test
  void refusesDifferentInputAndData() {
    // Setting input and data to different bytes must fail at build(), not later.
    assertThatThrownBy(
            () -> ImmutableCallParameter.builder().input(Bytes.of(1)).data(Bytes.of(2)).build())
        .isInstanceOf(IllegalArgumentException.class);
  }
}
