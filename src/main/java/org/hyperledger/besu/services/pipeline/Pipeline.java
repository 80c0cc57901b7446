package org.hyperledger.besu.services.pipeline;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stages connected by bounded queues, each stage running on its own thread of the executor given
 * to {@link #start}. Built with {@link PipelineBuilder}.
 *
 * @param <I> the type of the items read from the source
 */
public final class Pipeline<I> {

  private static final Logger LOG = LoggerFactory.getLogger(Pipeline.class);

  /** One stage: loops over its input until the end marker, or until the pipeline stops. */
  interface Stage {
    void run(BooleanSupplier stopped) throws Exception;
  }

  private final String name;
  private final List<Stage> stages;
  private final CompletableFuture<Void> completion = new CompletableFuture<>();

  /** The threads running a stage right now; guarded by itself. */
  private final Set<Thread> running = new HashSet<>();

  /** Set once, by the first failure or abort; the pipeline is stopped from then on. */
  private final AtomicReference<Throwable> stopCause = new AtomicReference<>();

  Pipeline(final String name, final List<Stage> stages) {
    this.name = name;
    this.stages = List.copyOf(stages);
  }

  /**
   * Runs every stage on the executor, which must be able to run all of them at once.
   *
   * @param executor runs one task per stage
   * @return completes when the last stage has handled every item; fails with the first exception
   *     of any stage, or with a {@link CancellationException} after {@link #abort()}
   */
  public synchronized CompletableFuture<Void> start(final ExecutorService executor) {
    for (int i = 0; i < stages.size(); i++) {
      final Stage stage = stages.get(i);
      final boolean last = i == stages.size() - 1;
      executor.execute(() -> run(stage, last));
    }
    return completion;
  }

  /** Fails the start future and stops every stage; items not yet handled are dropped. */
  public void abort() {
    stop(new CancellationException("pipeline " + name + " aborted"));
  }

  private void run(final Stage stage, final boolean last) {
    final Thread thread = Thread.currentThread();
    synchronized (running) {
      running.add(thread);
    }
    Throwable failure = null;
    try {
      // Checked after registering, so a stop either sees this thread or is seen here.
      if (!stopped()) {
        stage.run(this::stopped);
      }
    } catch (final Throwable e) {
      failure = e;
    } finally {
      synchronized (running) {
        running.remove(thread);
      }
    }
    if (stopped()) {
      // An interrupt from stop() that the stage did not consume must not leak into the
      // completion callbacks or the executor's next task.
      Thread.interrupted();
    }
    if (failure != null) {
      // Ignored when the pipeline had already stopped, the failure being the stop's interrupt.
      stop(failure);
    } else if (last && !stopped()) {
      // The last stage also ends early, without an error, when the pipeline stops.
      completion.complete(null);
    }
  }

  private boolean stopped() {
    return stopCause.get() != null;
  }

  private void stop(final Throwable cause) {
    if (!stopCause.compareAndSet(null, cause)) {
      return;
    }
    if (!(cause instanceof CancellationException)) {
      LOG.debug("Pipeline {} failed", name, cause);
    }
    final Thread self = Thread.currentThread();
    synchronized (running) {
      // Wakes the stages waiting on a queue or a future; a stage never interrupts itself.
      running.stream().filter(thread -> thread != self).forEach(Thread::interrupt);
    }
    completion.completeExceptionally(cause);
  }
}
