/*
 * Checks that RestartException.in walks a throwable's cause chain and returns the very instance
 * nested two levels deep, or empty when the chain holds none.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

class RestartExceptionTest {

  @Test
  void findsARestartWrappedDeepInTheCauseChain() {
    final RestartException restart = new RestartException("root moved");
    final Throwable wrapped =
        new CompletionException(new IllegalStateException("step failed", restart));
    assertThat(RestartException.in(wrapped)).containsSame(restart);
    assertThat(RestartException.in(new CompletionException(new IllegalStateException())))
        .isEmpty();
  }
}
