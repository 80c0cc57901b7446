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
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;

/**
 * Fetches block headers, by hash or walking down a chain, from the known heads or from peers
 * through the request sender.
 */
public final class HeaderFetcher {

  /** How many blocks below a requested height a peer may be and still be asked for it. */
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

  /** The header of a block, from the known heads or from a peer. */
  public CompletableFuture<BlockHeader> byHash(final Hash hash, final SyncRequest.Priority priority) {
    return heads
        .knownHeader(hash)
        .map(CompletableFuture::completedFuture)
        .orElseGet(
            () -> {
              // Pivot lookups only go to peers within 32 blocks of the best peer height; for
              // example, best 1000 gives a minimum of 968. Other priorities accept peers at any
              // height.
              final long recent = priority == SyncRequest.Priority.PIVOT
                  ? announced(sender.bestPeerHeight()) : 0;
              return fetch(hash, 1, priority, recent).thenApply(List::getFirst);
            });
  }

  /**
   * The headers from {@code lowest} to {@code top} in ascending order, following the parent
   * hashes down from {@code top}.
   */
  public CompletableFuture<List<BlockHeader>> chainDown(
      final BlockHeader top, final long lowest, final SyncRequest.Priority priority) {
    // When lowest is above top, no request is made and the list is empty.
    if (lowest > top.getNumber()) {
      return CompletableFuture.completedFuture(List.of());
    }
    final List<BlockHeader> descending = new ArrayList<>();
    descending.add(top);
    return walkDown(descending, lowest, priority)
        .thenApply(
            headers -> {
              // The list is reversed in place, turning the descending walk into ascending order.
              Collections.reverse(headers);
              return headers;
            });
  }

  private CompletableFuture<List<BlockHeader>> walkDown(
      final List<BlockHeader> descending, final long lowest, final SyncRequest.Priority priority) {
    final BlockHeader cursor = descending.getLast();
    // top is always included. When top is at lowest the result is just [top].
    if (cursor.getNumber() <= lowest) {
      return CompletableFuture.completedFuture(descending);
    }
    // The count is capped by the distance left. Worked example: cursor 100, lowest 95 and 64 per
    // request give 5 headers, 99 down to 95.
    final int count = (int) Math.min(headersPerRequest, cursor.getNumber() - lowest);
    // The request starts at the cursor's parent, one block lower, so peers are asked to reach that
    // height less the tolerance.
    return fetch(cursor.getParentHash(), count, priority, announced(cursor.getNumber() - 1))
        .thenCompose(
            headers -> {
              final int walked = descending.size();
              for (final BlockHeader header : headers) {
                // Headers come newest first, so once one falls below lowest, all the rest do too.
                if (header.getNumber() < lowest) {
                  break;
                }
                descending.add(header);
              }
              // When a response adds nothing, the walk makes no progress. It fails here instead of
              // repeating the same request forever.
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
              // Each step chains one more request onto the future until the cursor reaches lowest.
              return walkDown(descending, lowest, priority);
            });
  }

  private CompletableFuture<List<BlockHeader>> fetch(
      final Hash hash, final int count, final SyncRequest.Priority priority,
      final long minimumPeerHeight) {
    return sender
        .submitWithRetries(
            new PeerTaskRequest(
                () ->
                    new GetHeadersFromPeerTask(
                        hash,
                        count,
                        0,
                        // From the given hash toward older blocks.
                        GetHeadersFromPeerTask.Direction.REVERSE,
                        0,
                        protocolSchedule),
                priority,
                priority == SyncRequest.Priority.PIVOT ? "pivot_headers" : "headers",
                minimumPeerHeight))
        .thenApply(RequestSender.Response::value);
  }

  /** The height a peer must reach to be asked, lowered by {@link #HEAD_TOLERANCE}. */
  private static long announced(final long height) {
    // The result is clamped at 0. For example, height 20 gives 0, not -12.
    return Math.max(0, height - HEAD_TOLERANCE);
  }
}
