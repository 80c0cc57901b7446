package org.hyperledger.besu.services.pipeline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Function;

import org.hyperledger.besu.plugin.services.metrics.Counter;
import org.hyperledger.besu.plugin.services.metrics.LabelledMetric;

/**
 * Builds a {@link Pipeline} stage by stage. Between two stages sits a queue of the buffer size;
 * an empty {@code Optional} in a queue marks the end of the items.
 *
 * @param <I> the type of the items read from the source
 * @param <T> the type of the items the last stage added so far emits
 */
public final class PipelineBuilder<I, T> {

  private static final String PROCESSED = "processed";

  private final String pipelineName;
  private final int bufferSize;
  private final LabelledMetric<Counter> outputCounter;
  private final List<Pipeline.Stage> stages;
  private final BlockingQueue<Optional<T>> output;

  private PipelineBuilder(
      final String pipelineName,
      final int bufferSize,
      final LabelledMetric<Counter> outputCounter,
      final List<Pipeline.Stage> stages,
      final BlockingQueue<Optional<T>> output) {
    this.pipelineName = pipelineName;
    this.bufferSize = bufferSize;
    this.outputCounter = outputCounter;
    this.stages = stages;
    this.output = output;
  }

  /**
   * Starts a pipeline whose first stage reads the source, from a single thread.
   *
   * @param sourceName the name of the source stage, used as the counter's step label
   * @param source the items, read from one thread only
   * @param bufferSize the capacity of each queue between two stages, at least one
   * @param outputCounter counts the items each stage emits, labelled by step and action
   * @param tracingEnabled unused: this pipeline does no tracing
   * @param pipelineName the name of the pipeline, used in logs
   * @param <T> the type of the source items
   * @return the builder, to add the next stages to
   */
  public static <T> PipelineBuilder<T, T> createPipelineFrom(
      final String sourceName,
      final Iterator<T> source,
      final int bufferSize,
      final LabelledMetric<Counter> outputCounter,
      final boolean tracingEnabled,
      final String pipelineName) {
    final BlockingQueue<Optional<T>> read = new ArrayBlockingQueue<>(bufferSize);
    final Counter emitted = outputCounter.labels(sourceName, PROCESSED);
    final List<Pipeline.Stage> stages = new ArrayList<>();
    stages.add(
        stopped -> {
          while (!stopped.getAsBoolean() && source.hasNext()) {
            read.put(Optional.of(source.next()));
            emitted.inc();
          }
          read.put(Optional.empty());
        });
    return new PipelineBuilder<>(pipelineName, bufferSize, outputCounter, stages, read);
  }

  /**
   * Adds a stage that starts an asynchronous task per item, with at most {@code maxConcurrency}
   * tasks not yet emitted, and emits the results in input order whatever order they complete in.
   * A failed task fails the pipeline with the task's exception.
   *
   * @param stepName the name of the stage, used as the counter's step label
   * @param processor starts the task of one item
   * @param maxConcurrency the number of tasks started but not yet emitted, at least one
   * @param <O> the type of the results
   * @return the builder, to add the next stages to
   */
  public <O> PipelineBuilder<I, O> thenProcessAsyncOrdered(
      final String stepName,
      final Function<T, CompletableFuture<O>> processor,
      final int maxConcurrency) {
    final Semaphore permits = new Semaphore(maxConcurrency);
    // Holds the started tasks in input order; the permits bound its length.
    final BlockingQueue<Optional<CompletableFuture<O>>> started = new LinkedBlockingQueue<>();
    final BlockingQueue<Optional<O>> results = new ArrayBlockingQueue<>(bufferSize);
    final Counter emitted = outputCounter.labels(stepName, PROCESSED);
    final List<Pipeline.Stage> next = new ArrayList<>(stages);
    next.add(
        stopped -> {
          Optional<T> item = output.take();
          while (item.isPresent() && !stopped.getAsBoolean()) {
            permits.acquire();
            started.put(Optional.of(processor.apply(item.get())));
            item = output.take();
          }
          started.put(Optional.empty());
        });
    next.add(
        stopped -> {
          Optional<CompletableFuture<O>> task = started.take();
          try {
            while (task.isPresent() && !stopped.getAsBoolean()) {
              final O result = await(task.get());
              permits.release();
              results.put(Optional.of(result));
              emitted.inc();
              task = started.take();
            }
            results.put(Optional.empty());
          } finally {
            // After a stop, the tasks not emitted are no longer wanted.
            task.ifPresent(future -> future.cancel(false));
            started.forEach(future -> future.ifPresent(left -> left.cancel(false)));
          }
        });
    return new PipelineBuilder<>(pipelineName, bufferSize, outputCounter, next, results);
  }

  /**
   * Adds the last stage, which hands the items to the consumer one at a time, in order.
   *
   * @param stepName the name of the stage, used as the counter's step label
   * @param consumer handles one item; an exception fails the pipeline
   * @return the pipeline, ready to start
   */
  public Pipeline<I> andFinishWith(final String stepName, final Consumer<T> consumer) {
    final Counter handled = outputCounter.labels(stepName, PROCESSED);
    final List<Pipeline.Stage> all = new ArrayList<>(stages);
    all.add(
        stopped -> {
          Optional<T> item = output.take();
          while (item.isPresent() && !stopped.getAsBoolean()) {
            consumer.accept(item.get());
            handled.inc();
            item = output.take();
          }
        });
    return new Pipeline<>(pipelineName, all);
  }

  private static <O> O await(final CompletableFuture<O> task) throws Exception {
    try {
      return task.get();
    } catch (final ExecutionException e) {
      // The pipeline fails with the task's own exception, not the wrapper.
      throw e.getCause() instanceof Exception cause ? cause : e;
    }
  }
}
