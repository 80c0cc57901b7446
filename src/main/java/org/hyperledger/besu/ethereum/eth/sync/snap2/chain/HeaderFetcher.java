/*
 * Fetches headers by hash and walks chains downward. byHash answers from the local chain when
 * ChainHeadSource knows the hash, and otherwise asks a peer for one header. chainDown repeatedly
 * asks for the parent of the lowest header reached, in batches of at most headersPerRequest, until
 * the requested block number is reached, then returns the chain lowest-first. Each peer request
 * carries a minimum peer height derived through announced, so only peers close enough to the
 * wanted height are asked.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.eth.manager.peertask.task.GetHeadersFromPeerTask;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.PeerTaskRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest.Priority;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.util.FutureUtils;

/**
 * Downloads block headers by hash, walking down the chain in batches of at most the request size.
 * A hash already known locally is returned from it instead of asked to a peer.
 */
public final class HeaderFetcher {

  /** How far below a block height a peer may be announced and still be asked for it. */
  private static final long HEAD_TOLERANCE = 32;

  private final RequestSender sender;
  private final ProtocolSchedule protocolSchedule;
  private final ChainHeadSource heads;
  private final int headersPerRequest;

  public HeaderFetcher(
      final RequestSender sender,
      final ProtocolSchedule protocolSchedule,
      final ChainHeadSource heads,
      final int headersPerRequest) {
    Preconditions.checkArgument(headersPerRequest > 0, "headersPerRequest must be positive");
    this.sender = sender;
    this.protocolSchedule = protocolSchedule;
    this.heads = heads;
    this.headersPerRequest = headersPerRequest;
  }

  /** The header of a hash, read from the local chain when it is already known. */
  public CompletableFuture<BlockHeader> byHash(final Hash hash, final Priority priority) {
    return heads
        .knownHeader(hash)
        .<CompletableFuture<BlockHeader>>map(CompletableFuture::completedFuture)
        .orElseGet(
            () -> {
              // Only pivot lookups restrict peers, to those within HEAD_TOLERANCE of the best
              // known height: a best height of 1000 gives 968. Other priorities accept any peer.
              final long recent =
                  priority == Priority.PIVOT ? announced(sender.bestPeerHeight()) : 0;
              final CompletableFuture<RequestSender.Response<List<BlockHeader>>> request =
                  request(hash, 1, priority, recent);
              final CompletableFuture<BlockHeader> header =
                  request.thenApply(answer -> answer.value().getFirst());
              // Cancelling the returned header also cancels the underlying peer request
              FutureUtils.propagateCancellation(header, request);
              return header;
            });
  }

  /** The chain down to {@code lowest} included, in ascending order, top block included. */
  public CompletableFuture<List<BlockHeader>> chainDown(
      final BlockHeader top, final long lowest, final Priority priority) {
    // Nothing to walk when the target lies above top.
    if (lowest > top.getNumber()) {
      return CompletableFuture.completedFuture(List.of());
    }
    final List<BlockHeader> descending = new ArrayList<>();
    descending.add(top);
    return walkDown(descending, lowest, priority)
        .thenApply(
            headers -> {
              // walkDown collects top first, so reversing yields lowest-first with top last.
              Collections.reverse(headers);
              return headers;
            });
  }

  private CompletableFuture<List<BlockHeader>> walkDown(
      final List<BlockHeader> descending, final long lowest, final Priority priority) {
    final BlockHeader cursor = descending.getLast();
    // Stops once the cursor is at or below lowest; the list is returned as collected, top first.
    if (cursor.getNumber() <= lowest) {
      return CompletableFuture.completedFuture(descending);
    }
    // Asks only for what is left: cursor 500, lowest 450 and 192 per request give 50 headers, 499
    // down to 450, from peers at height 467 or more.
    final int count = (int) Math.min(headersPerRequest, cursor.getNumber() - lowest);
    return fetch(cursor.getParentHash(), count, priority, announced(cursor.getNumber() - 1))
        .thenCompose(
            headers -> {
              final int walked = descending.size();
              for (final BlockHeader header : headers) {
                // Headers below the target are dropped, so the result never goes past lowest.
                if (header.getNumber() < lowest) {
                  break;
                }
                descending.add(header);
              }
              // A reply that adds nothing would repeat the same request forever, so it fails the
              // walk instead.
              if (descending.size() == walked) {
                return CompletableFuture.failedFuture(
                    new IllegalStateException(
                        "block "
                            + cursor.getNumber()
                            + " has parent "
                            + headers.getFirst().getNumber()
                            + ", below "
                            + lowest));
              }
              // Recurses through thenCompose with the new lowest header as the cursor.
              return walkDown(descending, lowest, priority);
            });
  }

  private CompletableFuture<List<BlockHeader>> fetch(
      final Hash hash, final int count, final Priority priority, final long minimumPeerHeight) {
    return request(hash, count, priority, minimumPeerHeight).thenApply(RequestSender.Response::value);
  }

  private CompletableFuture<RequestSender.Response<List<BlockHeader>>> request(
      final Hash hash, final int count, final Priority priority, final long minimumPeerHeight) {
    return sender.submitWithRetries(
        new PeerTaskRequest(
            () ->
                new GetHeadersFromPeerTask(
                    hash, count, 0, GetHeadersFromPeerTask.Direction.REVERSE, 0, protocolSchedule),
            priority,
            priority == Priority.PIVOT ? "pivot_headers" : "headers",
            minimumPeerHeight));
  }

  private static long announced(final long height) {
    // Clamped at 0, so heights under 32 do not go negative.
    return Math.max(0, height - HEAD_TOLERANCE);
  }
}
