/*
 * Checks that SyncState tells a completion listener once about the initial sync finishing, and
 * that isInSync compares the local head with the best peer's height. A Blockchain proxy reports
 * block 100, and the best peer's height comes from a supplier that the test changes between
 * isInSync calls.
 */
package org.hyperledger.besu.ethereum.eth.sync.state;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.hyperledger.besu.ethereum.chain.Blockchain;
import org.hyperledger.besu.plugin.services.BesuEvents.InitialSyncCompletionListener;
import org.junit.jupiter.api.Test;

class SyncStateTest {

  @Test
  void tellsListenersOnceWhenTheInitialSyncCompletes() {
    // Every Blockchain method on this proxy returns 100L, so any method the state calls must
    // return a long.
    final Blockchain chainAt100 =
        (Blockchain)
            Proxy.newProxyInstance(
                Blockchain.class.getClassLoader(),
                new Class<?>[] {Blockchain.class},
                (proxy, method, args) -> 100L);
    // Read through bestPeer::get on each isInSync call, so setting it changes the peer height seen
    // by later calls.
    final AtomicReference<Optional<Long>> bestPeer = new AtomicReference<>(Optional.empty());
    final SyncState state = new SyncState(chainAt100, Optional.empty(), false, bestPeer::get);
    final List<String> events = new ArrayList<>();
    state.subscribeCompletionReached(
        new InitialSyncCompletionListener() {
          @Override
          public void onInitialSyncCompleted() {
            events.add("completed");
          }

          @Override
          public void onInitialSyncRestart() {
            events.add("restart");
          }
        });

    // Marking the phase done a second time produces no second event, and no restart event is
    // raised at all.
    state.markInitialSyncPhaseAsDone();
    state.markInitialSyncPhaseAsDone();
    // A peer 10 blocks ahead leaves the node out of sync, while one 3 blocks ahead counts as in
    // sync.
    bestPeer.set(Optional.of(110L));
    final boolean farBehind = state.isInSync();
    bestPeer.set(Optional.of(103L));
    final boolean close = state.isInSync();

    assertThat(events).containsExactly("completed");
    assertThat(farBehind).isFalse();
    assertThat(close).isTrue();
  }
}
