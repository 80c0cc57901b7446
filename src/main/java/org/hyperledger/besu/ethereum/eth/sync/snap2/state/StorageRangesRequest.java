package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SnapMessages;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.trie.RangeProof;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.trie.RangeManager;

/**
 * A snap GetStorageRanges request for one or more storages, verified when decoded. An origin and
 * a limit other than the full range are only allowed for a single storage.
 */
final class StorageRangesRequest implements SyncRequest<StorageRangesRequest.Result> {

  /** The slots a served range brings: the verified keys, RLP-encoded values and proof nodes. */
  record Slots(
      Bytes32 root, List<Bytes32> hashes, List<Bytes> values, List<TrieNode> nodes, boolean complete) {}

  /** A proof node: its location in the trie, plus its hash and RLP. */
  record TrieNode(Bytes location, Bytes32 hash, Bytes rlp) {}

  /** The served ranges, in the order of the requested tasks. */
  record Result(List<Slots> accounts) {}

  final Pivot pivot;
  final List<StorageTask> tasks;
  private final List<Bytes32> accountHashes;
  private final List<Bytes32> storageRoots;
  final Bytes32 origin;
  final Bytes32 limit;
  private final long bytes;
  private final String name;

  StorageRangesRequest(
      final Pivot pivot,
      final List<StorageTask> tasks,
      final Bytes32 origin,
      final Bytes32 limit,
      final long bytes,
      final String name) {
    // Origin and limit apply to every storage in the message, so a partial range is allowed only
    // for a single storage.
    Preconditions.checkArgument(
        tasks.size() == 1 || origin.isZero(), "an origin for several storages");
    Preconditions.checkArgument(
        tasks.size() == 1 || limit.equals(RangeManager.MAX_RANGE), "a limit for several storages");
    this.pivot = pivot;
    this.tasks = List.copyOf(tasks);
    // Roots are captured here, so a later refreshRoot changes neither what is asked for nor what
    // replies are verified against.
    this.accountHashes = tasks.stream().map(StorageTask::accountHash).toList();
    this.storageRoots = tasks.stream().map(StorageTask::storageRoot).toList();
    this.origin = origin;
    this.limit = limit;
    this.bytes = bytes;
    this.name = name;
  }

  @Override
  public Protocol protocol() {
    return Protocol.SNAP;
  }

  @Override
  public Priority priority() {
    return Priority.STATE;
  }

  @Override
  public long minimumPeerHeight() {
    // Only peers at or past the pivot block are asked.
    return pivot.header().getNumber();
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public MessageData message(final EthPeer peer) {
    return SnapMessages.getStorageRanges(pivot.root(), accountHashes, origin, limit, bytes);
  }

  @Override
  public Result decode(final MessageData response, final EthPeer peer) {
    final var ranges = SnapMessages.storageRanges(response);

    final int served = ranges.slotHashes().size();
    // Ranges answer tasks in order, so there can't be more ranges than tasks.
    if (served > tasks.size()) {
      throw new InvalidResponseException("more storage ranges than requested", true);
    }
    // A reply with neither slots nor proof means the peer has no state at this root.
    if (served == 0) {
      if (ranges.proof().isEmpty()) {
        throw new EmptyResponseException("no storage for root " + pivot.root());
      }
      // No slots served: the proof must show the first storage has none from the origin on
      return new Result(List.of(verify(0, List.of(), List.of(), ranges.proof())));
    }

    final List<Slots> accounts = new ArrayList<>(served);
    for (int i = 0; i < served; i++) {
      // Only the last range carries the proof
      final boolean proven = i == served - 1 && !ranges.proof().isEmpty();
      accounts.add(
          verify(i, ranges.slotHashes().get(i), ranges.slotValues().get(i), proven ? ranges.proof() : List.of()));
    }
    return new Result(accounts);
  }

  private Slots verify(
      final int index,
      final List<Bytes32> hashes,
      final List<Bytes> values,
      final List<Bytes> proof) {

    final Bytes32 root = storageRoots.get(index);
    final List<TrieNode> nodes = new ArrayList<>();
    // Proof nodes met during verification are collected for the trie writer.
    final var verified =
        RangeProof.verify(root, origin, hashes, values, proof, (l, h, r) -> nodes.add(new TrieNode(l, h, r)));
    if (!verified.valid()) {
      throw new InvalidResponseException("invalid storage range", true);
    }
    // complete when the proof shows no key follows the last one served.
    return new Slots(root, hashes, values, nodes, !verified.hasMore());
  }
}
