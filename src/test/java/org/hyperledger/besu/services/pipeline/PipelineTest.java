/*
 * Builds a three-stage pipeline of source iterator, asynchronous ordered step and sink, with
 * counters that discard every count. The tests check that output follows input order, that a
 * throwing sink or a failed step future fails the future start returns with the same exception as
 * cause, and that abort cancels that future and lets every worker thread end.
 */
package org.hyperledger.besu.services.pipeline;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.hyperledger.besu.plugin.services.metrics.Counter;
import org.hyperledger.besu.plugin.services.metrics.LabelledMetric;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PipelineTest {

  private static final Duration WAIT = Duration.ofSeconds(5);

  /**
   * A cached pool gives each stage its own thread; shutDown stops it after each test.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();

  @AfterEach
  void shutDown() {
    executor.shutdownNow();
  }

  private static Pipeline<Integer> pipeline(
      final Iterator<Integer> source,
      final Function<Integer, CompletableFuture<Integer>> step,
      final Consumer<Integer> sink) {
    final LabelledMetric<Counter> counter =
        labels ->
            new Counter() {
              @Override
              public void inc() {}

              @Override
              public void inc(final long amount) {}
            };
    // Both the 4 given to the source and the 4 given to thenProcessAsyncOrdered matter to the
    // first test, which needs four step calls before any task completes.
    return PipelineBuilder.createPipelineFrom("source", source, 4, counter, false, "test")
        .thenProcessAsyncOrdered("step", step, 4)
        .andFinishWith("sink", sink);
  }

  @Test
  void emitsInInputOrderWhenTasksCompleteInReverse() {
    final List<CompletableFuture<Integer>> tasks = new ArrayList<>();
    final List<Integer> received = new ArrayList<>();
    final Function<Integer, CompletableFuture<Integer>> step =
        item -> {
          tasks.add(new CompletableFuture<>());
          // The futures complete only once the fourth item arrives, in reverse: 3 gets 30, then
          // 20, 10 and 0. The sink must still see 0, 10, 20, 30.
          if (tasks.size() == 4) {
            for (int i = 3; i >= 0; i--) {
              tasks.get(i).complete(i * 10);
            }
          }
          // Returns the future just created for this item.
          return tasks.getLast();
        };
    assertThat(pipeline(List.of(0, 1, 2, 3).iterator(), step, received::add).start(executor))
        .succeedsWithin(WAIT);
    assertThat(received).containsExactly(0, 10, 20, 30);
  }

  @Test
  void failureOfAStageOrTaskFailsTheStartFuture() {
    final IllegalStateException boom = new IllegalStateException("boom");
    final Consumer<Integer> failingSink =
        item -> {
          // The sink throws on the second item; the test checks that this exact exception, not a
          // copy, becomes the cause.
          if (item == 2) {
            throw boom;
          }
        };
    assertThat(
            pipeline(List.of(1, 2, 3).iterator(), CompletableFuture::completedFuture, failingSink)
                .start(executor))
        .failsWithin(WAIT)
        .withThrowableThat()
        .havingCause()
        .isSameAs(boom);
    // Here the step fails instead, by returning an already failed future.
    assertThat(
            pipeline(
                    List.of(1).iterator(), item -> CompletableFuture.failedFuture(boom), item -> {})
                .start(executor))
        .failsWithin(WAIT)
        .withThrowableThat()
        .havingCause()
        .isSameAs(boom);
  }

  @Test
  void abortFailsTheStartFutureAndStopsTheStages() throws InterruptedException {
    // An endless source and step futures that never complete, so the pipeline ends only through
    // abort.
    final Pipeline<Integer> endless =
        pipeline(
            Stream.iterate(0, i -> i + 1).iterator(),
            item -> new CompletableFuture<>(),
            item -> {});
    final CompletableFuture<Void> done = endless.start(executor);
    endless.abort();
    // Abort cancels the future that start returned.
    assertThat(done.isCancelled()).isTrue();
    // Termination after shutdown shows that no stage is still running a task.
    executor.shutdown();
    assertThat(executor.awaitTermination(5, TimeUnit.SECONDS)).isTrue();
  }
}
