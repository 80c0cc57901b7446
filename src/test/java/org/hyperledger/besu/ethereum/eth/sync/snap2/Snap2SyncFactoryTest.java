/*
 * Checks Snap2SyncFactory.needsSync, which decides from the chain head, the checkpoint, the resync
 * flag and a marker file whether a snap2 sync must run. Each check builds a fresh SyncState over a
 * proxy chain.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.chain.Blockchain;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.sync.common.checkpoint.Checkpoint;
import org.hyperledger.besu.ethereum.eth.sync.state.SyncState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Snap2SyncFactoryTest {

  private static final Optional<Checkpoint> AT_500 =
      Optional.of(new Checkpoint(500, Hash.ZERO, Difficulty.ZERO));

  @TempDir Path dir;

  @Test
  void syncsOnlyWhileTheChainEndsAtTheTrustAnchor() {
    // Sync runs with no checkpoint at head 0, or when the head sits exactly on the checkpoint at
    // 500. At head 501 it does not.
    assertThat(needsSync(0, Optional.empty(), false)).isTrue();
    assertThat(needsSync(500, AT_500, false)).isTrue();
    assertThat(needsSync(501, AT_500, false)).isFalse();
  }

  @Test
  void resyncOrUnfinishedSyncForcesSyncOverAHeldChain() throws Exception {
    assertThat(needsSync(501, AT_500, true)).isTrue();
    // The marker file alone forces sync again over head 501, even with resync false.
    Files.createFile(dir.resolve("marker"));
    assertThat(needsSync(501, AT_500, false)).isTrue();
  }

  private boolean needsSync(
      final long head, final Optional<Checkpoint> checkpoint, final boolean resync) {
    // Every Blockchain method on the proxy returns head, so whichever method needsSync or
    // SyncState calls reads that number.
    final Blockchain chain =
        (Blockchain)
            Proxy.newProxyInstance(
                Blockchain.class.getClassLoader(),
                new Class<?>[] {Blockchain.class},
                (proxy, method, args) -> head);
    return Snap2SyncFactory.needsSync(
        dir.resolve("marker"), new SyncState(chain, checkpoint, resync, Optional::empty), chain);
  }
}
