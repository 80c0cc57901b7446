/*
 * Fills in the headers strictly between a floor and a top header, newest first. A Segments
 * iterator cuts that range into slices of at most headersPerRequest blocks. A pipeline downloads
 * up to parallelism slices at once but hands them to verifyAndStore in top-down order, so each
 * slice can be checked against lowestTrusted, the bottom of the last stored slice. A slice whose
 * first header is not that header's parent is fetched again by hash. run may be called once; stop
 * may come at any time and aborts the pipeline and cancels outstanding peer requests.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetHeadersFromPeerTask;
import org.hyperledger.besu.ethereum.eth.sync.common.WrongChainException;
import org.hyperledger.besu.ethereum.eth.sync.snap2.ProgressFormat;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.PeerTaskRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest.Priority;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.metrics.BesuMetricCategory;
import org.hyperledger.besu.plugin.services.MetricsSystem;
import org.hyperledger.besu.services.pipeline.Pipeline;
import org.hyperledger.besu.services.pipeline.PipelineBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads and stores the block headers between a trusted floor and a trusted top, walking down.
 * Both the floor and the top are excluded from the stored range. The range is cut into segments
 * fetched in parallel and stored in order; every segment is checked against the lowest header
 * stored so far, fetched by number first and by hash when it does not link to that header.
 */
public final class HeaderBackfill {

  private static final Logger LOG = LoggerFactory.getLogger(HeaderBackfill.class);

  private final RequestSender sender;
  private final ProtocolSchedule protocolSchedule;
  private final Consumer<List<BlockHeader>> store;
  private final HeaderFetcher fetcher;
  private final BlockHeader floor;
  private final BlockHeader top;
  private final long highestToStore;
  private final long lowestToStore;
  private final int headersPerRequest;
  private final int parallelism;
  private final MetricsSystem metricsSystem;
  /**
   * Peer requests still in flight, kept so stop can cancel them; each one removes itself from the
   * set when it completes.
   */
  private final Set<CompletableFuture<?>> requests = ConcurrentHashMap.newKeySet();

  /**
   * Bottom of the stored chain, starting at top; every segment must start with this header's
   * parent. Written only by the store step and read by the progress methods from other threads.
   */
  private volatile BlockHeader lowestTrusted;
  private volatile boolean stopped;
  private volatile Instant started = Instant.now();
  /**
   * Guarded by this object's lock, together with pipeline and the stopped checks in start and
   * stop.
   */
  private boolean ran;
  private Pipeline<Segment> pipeline;

  public HeaderBackfill(
      final RequestSender sender,
      final ProtocolSchedule protocolSchedule,
      final Consumer<List<BlockHeader>> store,
      final HeaderFetcher fetcher,
      final BlockHeader floor,
      final BlockHeader top,
      final int headersPerRequest,
      final int parallelism,
      final MetricsSystem metricsSystem) {
    Preconditions.checkArgument(headersPerRequest > 0, "headersPerRequest must be positive");
    Preconditions.checkArgument(parallelism > 0, "parallelism must be positive");
    Preconditions.checkArgument(top.getNumber() >= floor.getNumber(), "the top is below the floor");
    this.sender = sender;
    this.protocolSchedule = protocolSchedule;
    this.store = store;
    this.fetcher = fetcher;
    this.floor = floor;
    this.top = top;
    // Both ends are excluded: with floor 100 and top 105 the range stored is 104 down to 101.
    this.highestToStore = top.getNumber() - 1;
    this.lowestToStore = floor.getNumber() + 1;
    this.headersPerRequest = headersPerRequest;
    this.parallelism = parallelism;
    this.metricsSystem = metricsSystem;
    this.lowestTrusted = top;
  }

  public long lowestStored() {
    return lowestTrusted.getNumber();
  }

  public long done() {
    // Counted from top, so it is 0 before anything is stored and equals total once lowestTrusted
    // is the header at floor + 1, for example 105 - 101 = 4.
    return top.getNumber() - lowestStored();
  }

  public Duration elapsed() {
    return Duration.between(started, Instant.now());
  }

  public long total() {
    // When top is the floor or just above it, lowestToStore exceeds highestToStore and the count
    // clamps to 0 instead of going negative.
    return Math.max(0, highestToStore - lowestToStore + 1);
  }

  public CompletableFuture<Void> run(final ExecutorService executor) {
    return start(executor)
        .thenRun(
            () -> {
              // Runs only if the pipeline completed normally; the exception thrown here fails the
              // returned future.
              if (!reachesFloor()) {
                throw new WrongChainException(
                    "the chain of the trusted head does not lead to block "
                        + floor.getNumber()
                        + " "
                        + floor.getHash()
                        + ", the consensus client follows another chain");
              }
              LOG.info(
                  "SNAP2 headers complete in {} | down to {}",
                  ProgressFormat.duration(elapsed()),
                  ProgressFormat.block(lowestToStore));
            });
  }

  private boolean reachesFloor() {
    // Equal numbers happen only when nothing was stored and top is the floor itself, so both must
    // be the same block.
    if (lowestTrusted.getNumber() == floor.getNumber()) {
      return lowestTrusted.getHash().equals(floor.getHash());
    }
    // Otherwise the lowest stored header, or top when the range is empty, must have the floor as
    // its parent.
    return lowestTrusted.getParentHash().equals(floor.getHash());
  }

  private synchronized CompletableFuture<Void> start(final ExecutorService executor) {
    Preconditions.checkState(!ran, "a header download runs once");
    ran = true;
    started = Instant.now();
    // stop came before start, so the call fails at once without creating a pipeline.
    if (stopped) {
      return CompletableFuture.failedFuture(cancellation());
    }
    if (total() == 0) {
      return CompletableFuture.completedFuture(null);
    }
    LOG.info(
        "SNAP2 headers started | {} headers, {} down to {}",
        ProgressFormat.compact(total()),
        ProgressFormat.block(highestToStore),
        ProgressFormat.block(lowestToStore));
    // The pipeline is published under the same lock stop takes, so stop either sees it and aborts
    // it, or has already set stopped and start returned early.
    final Pipeline<Segment> created = createPipeline();
    final CompletableFuture<Void> finished = created.start(executor);
    this.pipeline = created;
    return finished;
  }

  private Pipeline<Segment> createPipeline() {
    return PipelineBuilder.createPipelineFrom(
            "headerSegments",
            new Segments(highestToStore, lowestToStore, headersPerRequest),
            parallelism,
            metricsSystem.createLabelledCounter(
                BesuMetricCategory.SYNCHRONIZER,
                "snap2_header_pipeline_processed_total",
                "Header segments processed by the SNAP2 sync",
                "step",
                "action"),
            false,
            "snap2-headers")
        .thenProcessAsyncOrdered("downloadHeaders", this::download, parallelism)
        .andFinishWith("storeHeaders", this::verifyAndStore);
  }

  public void stop() {
    final Pipeline<Segment> running;
    synchronized (this) {
      // Set under the lock, so once this block exits, no further store call in verifyAndStore can
      // begin.
      stopped = true;
      running = pipeline;
    }
    if (running != null) {
      running.abort();
    }
    // Requests added after this loop has run are cancelled by track itself, which checks stopped
    // after adding them.
    requests.forEach(request -> request.cancel(false));
  }

  private CompletableFuture<Fetched> download(final Segment segment) {
    // Any failure, including an empty reply that makes getLast in completeByHash throw, becomes an
    // empty Fetched; verifyAndStore then refetches that segment by hash instead of failing the
    // pipeline.
    return byNumber(segment)
        .thenCompose(headers -> completeByHash(headers, segment.low()))
        .thenApply(headers -> new Fetched(segment, headers))
        .exceptionally(
            error -> {
              LOG.debug(
                  "Header segment {} to {} failed: {}",
                  segment.high(),
                  segment.low(),
                  error.getMessage());
              return Fetched.failed(segment);
            });
  }

  private CompletableFuture<List<BlockHeader>> byNumber(final Segment segment) {
    // Asks for size headers going down by number from segment.high; only the first header of the
    // reply is checked later, in trusted.
    return track(
            sender.submitWithRetries(
                new PeerTaskRequest<>(
                    () ->
                        new GetHeadersFromPeerTask(
                            segment.high(),
                            segment.size(),
                            0,
                            GetHeadersFromPeerTask.Direction.REVERSE,
                            0,
                            protocolSchedule),
                    Priority.HEADERS,
                    "headers",
                    segment.high())))
        .thenApply(RequestSender.Response::value);
  }

  private <T> CompletableFuture<T> track(final CompletableFuture<T> request) {
    requests.add(request);
    request.whenComplete((result, error) -> requests.remove(request));
    // Covers a stop whose cancel loop ran before this request was added.
    if (stopped) {
      request.cancel(false);
    }
    return request;
  }

  /**
   * Tops up a reply shorter than the segment by walking down by hash from the last header
   * returned to the segment bottom.
   */
  private CompletableFuture<List<BlockHeader>> completeByHash(
      final List<BlockHeader> headers, final long low) {
    final BlockHeader last = headers.getLast();
    // A full reply already ends at the segment bottom and needs nothing more.
    if (last.getNumber() == low) {
      return CompletableFuture.completedFuture(headers);
    }
    return descendingFrom(last, low)
        .thenApply(below -> Stream.concat(headers.stream(), below.stream().skip(1)).toList());
  }

  private CompletableFuture<List<BlockHeader>> descendingFrom(
      final BlockHeader header, final long low) {
    // chainDown returns ascending from low up to header; reversing gives the top-down order used
    // for storing.
    return fetcher.chainDown(header, low, Priority.HEADERS).thenApply(List::reversed);
  }

  /**
   * Stores one segment, top to bottom, once it links to the lowest header stored so far; a segment
   * that does not link is fetched again by hash from that header's parent.
   */
  private void verifyAndStore(final Fetched fetched) {
    // This may block on a by-hash fetch, so it runs before the lock is taken.
    final List<BlockHeader> headers = trusted(fetched);
    synchronized (this) {
      throwIfStopped();
      store.accept(headers);
    }
    // The next segment is checked against this header's parent.
    lowestTrusted = headers.getLast();
  }

  private List<BlockHeader> trusted(final Fetched fetched) {
    // Segments arrive in order, so this is the hash of the header at this segment's high.
    final Hash expected = lowestTrusted.getParentHash();
    if (fetched.startsWith(expected)) {
      return fetched.headers();
    }
    // Avoids starting a by-hash fetch once stop has been called.
    throwIfStopped();
    LOG.debug(
        "Header segment {} to {} is missing or on another chain, fetching it by hash",
        fetched.segment().high(),
        fetched.segment().low());
    // Starts at the expected parent itself, so the refetched segment links by construction and
    // replaces whatever the by-number fetch returned.
    return chainByHash(expected, fetched.segment().low());
  }

  private void throwIfStopped() {
    if (stopped) {
      throw cancellation();
    }
  }

  private static CancellationException cancellation() {
    return new CancellationException("header download stopped");
  }

  private List<BlockHeader> chainByHash(final Hash hash, final long low) {
    final CompletableFuture<List<BlockHeader>> chain =
        fetcher.byHash(hash, Priority.HEADERS).thenCompose(header -> descendingFrom(header, low));
    try {
      // Blocks the store thread until the fetch ends; a failure is rethrown with its cause, which
      // fails the pipeline.
      return chain.get();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw cancellation();
    } catch (final ExecutionException e) {
      throw new CompletionException(e.getCause());
    }
  }

  private record Fetched(Segment segment, List<BlockHeader> headers) {

    private static Fetched failed(final Segment segment) {
      return new Fetched(segment, List.of());
    }

    private boolean startsWith(final Hash hash) {
      // A failed segment is empty and so never matches.
      return !headers.isEmpty() && headers.getFirst().getHash().equals(hash);
    }
  }

  private record Segment(long high, long low) {

    private int size() {
      // Both ends are inclusive; Segments caps each slice at headersPerRequest, so the cast cannot
      // overflow.
      return (int) (high - low + 1);
    }
  }

  /** Cuts the range into segments of at most the request size, walking down. */
  private static final class Segments implements Iterator<Segment> {

    private final long low;
    private final int size;
    private long next;

    private Segments(final long high, final long low, final int size) {
      this.next = high;
      this.low = low;
      this.size = size;
    }

    @Override
    public boolean hasNext() {
      return next >= low;
    }

    @Override
    public Segment next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // The last slice is clamped at low: high 104, low 101 and size 3 give 104..102, then
      // 101..101.
      final Segment segment = new Segment(next, Math.max(low, next - size + 1));
      // Once next falls below low, hasNext returns false and the pipeline's source is exhausted.
      next = segment.low() - 1;
      return segment;
    }
  }
}
