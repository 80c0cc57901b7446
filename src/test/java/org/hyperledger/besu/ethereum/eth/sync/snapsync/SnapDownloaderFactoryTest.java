/*
 * Checks SnapDownloaderFactory.holdsNothingButTheTrustAnchor for head heights just at and just
 * above two baselines: genesis when there is no checkpoint, and a checkpoint at block 500. It uses
 * a Blockchain proxy reporting the given head and a SyncState built on that chain.
 */
package org.hyperledger.besu.ethereum.eth.sync.snapsync;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.chain.Blockchain;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.sync.common.checkpoint.Checkpoint;
import org.hyperledger.besu.ethereum.eth.sync.state.SyncState;
import org.junit.jupiter.api.Test;

class SnapDownloaderFactoryTest {

  /**
   * A checkpoint at block 500; its hash and difficulty are zero because only its number matters to
   * these cases.
   */
  private static final Optional<Checkpoint> AT_500 =
      Optional.of(new Checkpoint(500, Hash.ZERO, Difficulty.ZERO));

  @Test
  void holdsNothingWhileTheHeadIsGenesisOrNotAboveTheCheckpoint() {
    // With no checkpoint only a head at genesis counts as holding nothing; with the checkpoint,
    // head 500 does but 501 does not.
    assertThat(holdsNothing(0, Optional.empty())).isTrue();
    assertThat(holdsNothing(1, Optional.empty())).isFalse();
    assertThat(holdsNothing(500, AT_500)).isTrue();
    assertThat(holdsNothing(501, AT_500)).isFalse();
  }

  private static boolean holdsNothing(final long head, final Optional<Checkpoint> checkpoint) {
    // The proxy answers every Blockchain method with the head number as a long, so any method the
    // code under test calls must return a long.
    final Blockchain chain =
        (Blockchain)
            Proxy.newProxyInstance(
                Blockchain.class.getClassLoader(),
                new Class<?>[] {Blockchain.class},
                (proxy, method, args) -> head);
    return SnapDownloaderFactory.holdsNothingButTheTrustAnchor(
        chain, new SyncState(chain, checkpoint, false, Optional::empty));
  }
}
