package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.ProcessableBlockHeader;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocolVersion;
import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.eth.messages.BlockAccessListsMessageData;
import org.hyperledger.besu.ethereum.eth.messages.GetBlockAccessListsMessage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestFailedException;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.RequestSender;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SnapMessages;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.mainnet.BodyValidation;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads block access lists by hash and keeps the ones that match the headers asked for. A peer
 * that is known to lack the list of a header is left out of the requests for that header until the
 * known gaps are forgotten, and one that holds lists only for part of a batch gets what it holds.
 * Pauses between empty rounds stop a peerless download from spinning.
 */
public final class BalFetcher {

  private static final Logger LOG = LoggerFactory.getLogger(BalFetcher.class);

  /** After this many empty rounds the peers that lacked a header are asked again. */
  private static final int EMPTY_ROUNDS_BEFORE_ASKING_AGAIN = 5;

  /** The upper bound of the pause between rounds, in seconds. */
  private static final int MAX_PAUSE_SECONDS = 10;

  private final RequestSender sender;
  private final int batchSize;
  private final long responseBytes;
  private final int maxEmptyRounds;
  private final Function<Duration, Executor> pauses;

  public BalFetcher(
      final RequestSender sender, final int batchSize, final long responseBytes,
      final int maxEmptyRounds) {
    this(
        sender, batchSize, responseBytes, maxEmptyRounds,
        pause -> CompletableFuture.delayedExecutor(pause.toMillis(), TimeUnit.MILLISECONDS));
  }

  @VisibleForTesting
  BalFetcher(
      final RequestSender sender, final int batchSize, final long responseBytes,
      final int maxEmptyRounds, final Function<Duration, Executor> pauses) {
    // A zero batch size would keep the batching loop in round() from ever advancing. With
    // maxEmptyRounds 1, the first empty round already fails the run.
    Preconditions.checkArgument(batchSize > 0, "batch size must be positive");
    Preconditions.checkArgument(maxEmptyRounds > 0, "max empty rounds must be positive");
    this.sender = sender;
    this.batchSize = batchSize;
    this.responseBytes = responseBytes;
    this.maxEmptyRounds = maxEmptyRounds;
    this.pauses = pauses;
  }

  /**
   * Fetches the block access list of every header, in the order of the headers. Every header must
   * advertise a block access list.
   */
  public CompletableFuture<List<Bytes>> fetch(final List<BlockHeader> headers) {
    // Every header is checked before any request is sent, so a list that could never be verified
    // fails the fetch at once. decode relies on this when it calls orElseThrow on the hash.
    for (final BlockHeader header : headers) {
      if (header.getBalHash().isEmpty()) {
        return CompletableFuture.failedFuture(
            new IllegalStateException(
                "block " + header.getNumber() + " has no block access list, snap/2 cannot sync it"));
      }
    }
    final Fetch fetch = new Fetch(headers);
    // The first round runs on the calling thread. A RuntimeException thrown in it completes the
    // returned future instead of escaping fetch.
    fetch.guarded(fetch::round);
    return fetch.result;
  }

  /** The state of one run, kept apart from the fetcher so runs never mix. */
  private final class Fetch {

    private final List<BlockHeader> headers;
    private final CompletableFuture<List<Bytes>> result = new CompletableFuture<>();

    /** Lists by header hash. Guarded by this, together with {@link #lacking}. */
    private final Map<Hash, Bytes> received = new HashMap<>();

    /** Peers that lack a header's list. Guarded by this, together with {@link #received}. */
    private final Map<Hash, Set<EthPeer>> lacking = new HashMap<>();

    /** Touched only by the continuations of the rounds, which never run in parallel. */
    private int emptyRounds;

    private Fetch(final List<BlockHeader> headers) {
      this.headers = headers;
    }

    private void round() {
      // A request of the previous round may already have settled the result, for example on
      // STOPPED or an unknown error. No further round is started then.
      if (result.isDone()) {
        return;
      }
      final List<BlockHeader> missing = missing();
      // An empty header list completes here at once, with an empty list and no request.
      if (missing.isEmpty()) {
        // The lists come back in header order. Headers with equal hashes share one entry.
        result.complete(lists());
        return;
      }

      // Headers are grouped by the peers known to lack them, and those peers are excluded from
      // the requests of the group.
      final List<CompletableFuture<Void>> requests = new ArrayList<>();
      groupsByLackingPeers(missing)
          .forEach(
              (excluded, group) -> {
                // Worked example: a group of 5 headers with batch size 2 is sent as batches [0,2),
                // [2,4) and [4,5).
                for (int i = 0; i < group.size(); i += batchSize) {
                  final List<BlockHeader> batch =
                      group.subList(i, Math.min(group.size(), i + batchSize));
                  requests.add(request(batch, excluded));
                }
              });
      // The next step waits for every request of the round. Failed requests are already turned
      // into null by handle, and any error left here is ignored.
      CompletableFuture.allOf(requests.toArray(CompletableFuture[]::new))
          .whenComplete((unused, error) -> guarded(() -> next(missing)));
    }

    private CompletableFuture<Void> request(
        final List<BlockHeader> batch, final Set<EthPeer> excluded) {
      return sender
          .submit(new BalRequest(batch, responseBytes), excluded)
          .handle(
              (response, error) -> {
                if (error == null) {
                  // Responses of one round arrive concurrently, which is why record and lack are
                  // synchronized.
                  record(batch, response.value(), response.peer());
                } else {
                  onFailure(batch, error);
                }
                return null;
              });
    }

    private void onFailure(final List<BlockHeader> batch, final Throwable error) {
      // Only a RequestFailedException is judged by its reason. Any other error fails the whole
      // run.
      final Optional<RequestFailedException> failure = RequestFailedException.from(error);
      if (failure.isEmpty()) {
        result.completeExceptionally(error);
        return;
      }
      final RequestFailedException.Reason reason = failure.get().reason();
      if (reason == RequestFailedException.Reason.STOPPED) {
        result.completeExceptionally(failure.get());
      } else if (reason == RequestFailedException.Reason.EMPTY
          || reason == RequestFailedException.Reason.INVALID) {
        // The request reached this peer and it did not serve the lists: it is left out of the
        // requests for this batch. Other failures say nothing about the lists themselves, they
        // are retried as they come.
        failure.get().peer().ifPresent(peer -> lack(batch, peer));
      }
    }

    private void next(final List<BlockHeader> missing) {
      if (result.isDone()) {
        return;
      }
      // A round counts as empty only when none of the headers missing at its start got a list. A
      // single list resets the counter.
      if (receivedAny(missing)) {
        emptyRounds = 0;
        round();
        return;
      }
      emptyRounds++;
      // With maxEmptyRounds 3, the run fails after the third empty round in a row. missing is
      // never empty here, because round() completes before asking when nothing is missing.
      if (emptyRounds >= maxEmptyRounds) {
        result.completeExceptionally(
            new IllegalStateException(
                "no peer served the block access list of block "
                    + missing.getFirst().getNumber()));
        return;
      }
      LOG.debug("No block access list received in {} rounds in a row, retrying", emptyRounds);
      // On the 5th, 10th, 15th… empty round all lacking marks are dropped, so excluded peers are
      // asked again.
      if (emptyRounds % EMPTY_ROUNDS_BEFORE_ASKING_AGAIN == 0) {
        forgetLacking();
      }
      // The pause grows by one second per empty round, capped at 10: 1 s, 2 s, …, 10 s, 10 s.
      pauses
          .apply(Duration.ofSeconds(Math.min(MAX_PAUSE_SECONDS, emptyRounds)))
          .execute(() -> guarded(this::round));
    }

    /**
     * Runs a step of the run. A failure inside a step fails the run instead of dying in a stage of
     * the pipeline that has nothing to catch it.
     */
    private void guarded(final Runnable step) {
      try {
        step.run();
      } catch (final RuntimeException e) {
        result.completeExceptionally(e);
      }
    }

    private synchronized void record(
        final List<BlockHeader> batch, final Served served, final EthPeer peer) {
      received.putAll(served.lists());
      // Headers the response reached but left without a list: the responder lacks those lists.
      for (final BlockHeader header : batch.subList(0, served.reached())) {
        if (!served.lists().containsKey(header.getHash())) {
          lacking.computeIfAbsent(header.getHash(), hash -> new HashSet<>()).add(peer);
        }
      }
    }

    private synchronized void lack(final List<BlockHeader> batch, final EthPeer peer) {
      batch.forEach(header -> lacking.computeIfAbsent(header.getHash(), hash -> new HashSet<>()).add(peer));
    }

    /**
     * Splits the missing headers into the groups the next round asks for: headers sharing the set
     * of peers that are known not to hold them go in the same group.
     */
    private synchronized Map<Set<EthPeer>, List<BlockHeader>> groupsByLackingPeers(
        final List<BlockHeader> missing) {
      final Map<Set<EthPeer>, List<BlockHeader>> groups = new LinkedHashMap<>();
      for (final BlockHeader header : missing) {
        // The key is an immutable snapshot, so later changes to lacking cannot alter map keys.
        // Headers with no known lacking peers share the empty set and exclude no one. The
        // LinkedHashMap keeps the groups in the order their first header appears.
        final Set<EthPeer> peers = Set.copyOf(lacking.getOrDefault(header.getHash(), Set.of()));
        groups.computeIfAbsent(peers, key -> new ArrayList<>()).add(header);
      }
      return groups;
    }

    private synchronized List<BlockHeader> missing() {
      return headers.stream().filter(header -> !received.containsKey(header.getHash())).toList();
    }

    private synchronized boolean receivedAny(final List<BlockHeader> missing) {
      // Only the headers missing when the round started are checked, not the whole run.
      return missing.stream().anyMatch(header -> received.containsKey(header.getHash()));
    }

    private synchronized List<Bytes> lists() {
      return headers.stream().map(header -> received.get(header.getHash())).toList();
    }

    private synchronized void forgetLacking() {
      lacking.clear();
    }
  }

  /**
   * The verified lists of a response by header hash, and how many headers of the batch the
   * response reached.
   */
  record Served(Map<Hash, Bytes> lists, int reached) {}

  /**
   * Requests block access lists over snap/2, or over eth from peers without snap/2, and keeps only
   * lists whose hash matches the header they answer.
   */
  static final class BalRequest implements SyncRequest<Served> {

    private final List<BlockHeader> headers;
    private final long bytes;

    BalRequest(final List<BlockHeader> headers, final long bytes) {
      this.headers = headers;
      this.bytes = bytes;
    }

    @Override
    public Protocol protocol() {
      return Protocol.SNAP2;
    }

    @Override
    public Protocol protocolFor(final EthPeer peer) {
      return peer.getAgreedCapabilities().contains(SnapProtocolVersion.V2.getCapability())
          ? Protocol.SNAP2
          : Protocol.ETH;
    }

    @Override
    public long minimumPeerHeight() {
      // A peer must reach the highest block of the batch. An empty batch asks for 0.
      return headers.stream().mapToLong(ProcessableBlockHeader::getNumber).max().orElse(0);
    }

    @Override
    public boolean canServe(final EthPeer peer) {
      return peer.getAgreedCapabilities().contains(SnapProtocolVersion.V2.getCapability())
          || peer.getAgreedCapabilities().stream().anyMatch(EthProtocol::isEth71Compatible);
    }

    @Override
    public Priority priority() {
      return Priority.PIVOT;
    }

    @Override
    public String name() {
      return "block_access_lists";
    }

    @Override
    public MessageData message(final EthPeer peer) {
      final List<Hash> hashes = headers.stream().map(BlockHeader::getHash).toList();
      // Peers with snap/2 get the snap request, which carries the byte limit. Other peers get the
      // eth request, which has no byte limit.
      return protocolFor(peer) == Protocol.SNAP2
          ? SnapMessages.getBlockAccessLists(hashes, bytes)
          : GetBlockAccessListsMessage.create(hashes);
    }

    @Override
    public Served decode(final MessageData response, final EthPeer peer) {
      final List<Bytes> lists = blockAccessLists(response, protocolFor(peer));
      // Fewer lists than headers are accepted. The trailing headers simply stay unanswered.
      if (lists.size() > headers.size()) {
        throw new InvalidResponseException("more block access lists than requested", true);
      }
      final Map<Hash, Bytes> out = new HashMap<>();
      for (int i = 0; i < lists.size(); i++) {
        final Bytes list = lists.get(i);
        // A null entry still counts toward reached, so record marks this peer as lacking that
        // header.
        if (list.equals(RLP.NULL)) {
          continue;
        }
        final BlockHeader header = headers.get(i);
        // Any mismatch rejects the whole response, even if other entries matched.
        if (!BodyValidation.balHash(list).equals(header.getBalHash().orElseThrow())) {
          throw new InvalidResponseException(
              "block access list does not match the header of block " + header.getNumber(), true);
        }
        // Copied out of the message data.
        out.put(header.getHash(), list.copy());
      }
      // A response whose entries are all null, or that has no entries, yields no list and is
      // treated as empty.
      if (out.isEmpty()) {
        throw new EmptyResponseException("no block access list");
      }
      return new Served(out, lists.size());
    }

    /** The response must be of the protocol the request asked for, else it does not belong here. */
    private static List<Bytes> blockAccessLists(
        final MessageData message, final Protocol protocol) {
      final boolean snap = protocol == Protocol.SNAP2;
      // Message codes of the block access lists response on snap/2 and on eth.
      final int expected = snap ? 9 : EthProtocol.BLOCK_ACCESS_LISTS;
      if (message.getCode() != expected) {
        throw new InvalidResponseException(
            "unexpected message code " + message.getCode(), true);
      }
      final List<Bytes> out = new ArrayList<>();
      (snap
              ? BlockAccessListsMessageData.decodeSnapResponseRaw(message.getData(), true)
              : BlockAccessListsMessageData.decodeEthResponseRaw(message.getData()))
          .forEach(out::add);
      return out;
    }
  }
}
