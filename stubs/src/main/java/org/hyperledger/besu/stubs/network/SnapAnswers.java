// Stand-in: part of the Ethereum network around the node. How the stand-in peers answer the snap
// requests the node sends, from the stand-in chain's recent states.
package org.hyperledger.besu.stubs.network;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.eth.messages.snap.AccountRangeMessage;
import org.hyperledger.besu.ethereum.eth.messages.snap.BlockAccessListsMessage;
import org.hyperledger.besu.ethereum.eth.messages.snap.ByteCodesMessage;
import org.hyperledger.besu.ethereum.eth.messages.snap.StorageRangeMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.BytesValueRLPOutput;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.trie.MerkleTrieException;
import org.hyperledger.besu.ethereum.trie.RangeManager;
import org.hyperledger.besu.ethereum.trie.common.PatriciaTrieAccountValue;

/**
 * Answers snap requests: account ranges and storage ranges with the proof nodes on the paths to
 * the origin and to the last key served (to the end of the key space when none is), codes, and
 * block access lists. Ranges are served only at the roots of the recent states; at any other root
 * the answer is empty. Answers stop once they pass the requested byte budget, capped as real
 * servers cap it.
 */
final class SnapAnswers {

  /** The most a response carries, whatever the request asks. */
  static final long MAX_RESPONSE_BYTES = 2 * 1024 * 1024;

  private static final int MAX_CODES = 1024;

  private final StandInChain chain;

  SnapAnswers(final StandInChain chain) {
    this.chain = chain;
  }

  /**
   * The answer to a snap request.
   *
   * @param request the request as sent, with its id
   * @param withBlockAccessLists whether the connection speaks snap/2
   * @return the response, with the request's id; empty for a message that is no request
   * @throws RLPException if the request is malformed
   */
  Optional<MessageData> answer(final MessageData request, final boolean withBlockAccessLists) {
    final RLPInput in = RLP.input(request.getData());
    in.enterList();
    final long id = in.readLongScalar();
    return switch (request.getCode()) {
      case SnapProtocol.GET_ACCOUNT_RANGE -> Optional.of(accountRange(id, in));
      case SnapProtocol.GET_STORAGE_RANGES -> Optional.of(storageRanges(id, in));
      case SnapProtocol.GET_BYTECODES -> Optional.of(byteCodes(id, in));
      case SnapProtocol.GET_BLOCK_ACCESS_LISTS ->
          withBlockAccessLists ? Optional.of(blockAccessLists(id, in)) : Optional.empty();
      default -> Optional.empty();
    };
  }

  private MessageData accountRange(final long id, final RLPInput in) {
    final Bytes32 root = in.readBytes32();
    final Bytes32 origin = hashOr(in, RangeManager.MIN_RANGE);
    final Bytes32 limit = hashOr(in, RangeManager.MAX_RANGE);
    final long budget = budget(in);
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeLongScalar(id);
    final TrieWalk walk = chain.state().walk();
    Optional<TrieWalk.Range> range = Optional.empty();
    final Set<Bytes> proof = new LinkedHashSet<>();
    if (chain.servesState(root)) {
      try {
        range = Optional.of(walk.range(root, origin, limit, budget));
        walk.pathNodes(root, origin, proof);
        walk.pathNodes(root, lastOrEnd(range.get()), proof);
      } catch (final MerkleTrieException e) {
        // the state was dropped while it was read
        range = Optional.empty();
        proof.clear();
      }
    }
    final List<Bytes32> keys = range.map(TrieWalk.Range::keys).orElse(List.of());
    final List<Bytes> values = range.map(TrieWalk.Range::values).orElse(List.of());
    out.startList();
    for (int i = 0; i < keys.size(); i++) {
      out.startList();
      out.writeBytes(keys.get(i));
      out.writeRaw(slim(StateStore.decode(values.get(i))));
      out.endList();
    }
    out.endList();
    out.writeList(proof, (node, o) -> o.writeBytes(node));
    out.endList();
    return new AccountRangeMessage(out.encoded());
  }

  private MessageData storageRanges(final long id, final RLPInput in) {
    final Bytes32 root = in.readBytes32();
    final List<Bytes32> accounts = in.readList(RLPInput::readBytes32);
    final Bytes32 origin = hashOr(in, RangeManager.MIN_RANGE);
    final Bytes32 limit = hashOr(in, RangeManager.MAX_RANGE);
    final long budget = budget(in);
    final List<TrieWalk.Range> ranges = new ArrayList<>();
    final Set<Bytes> proof = new LinkedHashSet<>();
    if (chain.servesState(root)) {
      try {
        serveStorage(root, accounts, origin, limit, budget, ranges, proof);
      } catch (final MerkleTrieException e) {
        // the state was dropped while it was read
        ranges.clear();
        proof.clear();
      }
    }
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeLongScalar(id);
    out.startList();
    for (final TrieWalk.Range range : ranges) {
      out.startList();
      for (int i = 0; i < range.keys().size(); i++) {
        out.startList();
        out.writeBytes(range.keys().get(i));
        out.writeBytes(range.values().get(i));
        out.endList();
      }
      out.endList();
    }
    out.endList();
    out.writeList(proof, (node, o) -> o.writeBytes(node));
    out.endList();
    return new StorageRangeMessage(out.encoded());
  }

  /**
   * Serves the storages in order: the origin applies to the first, the limit to the last. A
   * storage served in part, or from a non-zero origin, gets the proof and ends the answer.
   */
  private void serveStorage(
      final Bytes32 root,
      final List<Bytes32> accounts,
      final Bytes32 origin,
      final Bytes32 limit,
      final long budget,
      final List<TrieWalk.Range> ranges,
      final Set<Bytes> proof) {
    final TrieWalk walk = chain.state().walk();
    long used = 0;
    for (int i = 0; i < accounts.size() && used < budget; i++) {
      final Optional<PatriciaTrieAccountValue> account =
          chain.state().account(root, accounts.get(i));
      if (account.isEmpty()) {
        return;
      }
      final Bytes32 storageRoot = account.get().getStorageRoot().getBytes();
      final Bytes32 from = i == 0 ? origin : RangeManager.MIN_RANGE;
      final Bytes32 to = i == accounts.size() - 1 ? limit : RangeManager.MAX_RANGE;
      final TrieWalk.Range range = walk.range(storageRoot, from, to, budget - used);
      ranges.add(range);
      for (int k = 0; k < range.keys().size(); k++) {
        used += Bytes32.SIZE + range.values().get(k).size();
      }
      if (range.cut() || !from.isZero()) {
        walk.pathNodes(storageRoot, from, proof);
        walk.pathNodes(storageRoot, lastOrEnd(range), proof);
        return;
      }
    }
  }

  private MessageData byteCodes(final long id, final RLPInput in) {
    final List<Bytes32> hashes = in.readList(RLPInput::readBytes32);
    final long budget = budget(in);
    final List<Bytes> codes = new ArrayList<>();
    long used = 0;
    for (int i = 0; i < hashes.size() && i < MAX_CODES && used < budget; i++) {
      final Optional<Bytes> code = chain.state().code(hashes.get(i));
      if (code.isPresent()) {
        codes.add(code.get());
        used += code.get().size();
      }
    }
    return AbstractSnapMessageData.withRequestId(ByteCodesMessage.create(codes), id);
  }

  private MessageData blockAccessLists(final long id, final RLPInput in) {
    final List<Hash> hashes = in.readList(item -> Hash.wrap(item.readBytes32()));
    final long budget = budget(in);
    final List<Optional<Bytes>> lists = new ArrayList<>();
    long used = 0;
    for (int i = 0; i < hashes.size() && used < budget; i++) {
      final Optional<Bytes> list =
          chain.byHash(hashes.get(i)).flatMap(StandInChain.Block::accessList);
      lists.add(list);
      used += list.map(Bytes::size).orElse(1);
    }
    return AbstractSnapMessageData.withRequestId(
        BlockAccessListsMessage.createFromRlp(lists), id);
  }

  /** The requested byte budget, at most {@link #MAX_RESPONSE_BYTES}. */
  private static long budget(final RLPInput in) {
    final BigInteger requested = in.readBigIntegerScalar();
    return requested.min(BigInteger.valueOf(MAX_RESPONSE_BYTES)).longValueExact();
  }

  /** A 32-byte hash, or the default when the request leaves it empty. */
  private static Bytes32 hashOr(final RLPInput in, final Bytes32 empty) {
    final Bytes value = in.readBytes();
    if (value.isEmpty()) {
      return empty;
    }
    if (value.size() != Bytes32.SIZE) {
      throw new RLPException("a range bound of " + value.size() + " bytes");
    }
    return Bytes32.wrap(value);
  }

  private static Bytes32 lastOrEnd(final TrieWalk.Range range) {
    return range.keys().isEmpty() ? RangeManager.MAX_RANGE : range.keys().getLast();
  }

  /** The slim account snap sends: empty bytes for the empty storage root and the empty code. */
  private static Bytes slim(final PatriciaTrieAccountValue account) {
    return RLP.encode(
        out -> {
          out.startList();
          out.writeLongScalar(account.getNonce());
          out.writeUInt256Scalar(account.getBalance().toUInt256());
          out.writeBytes(
              account.getStorageRoot().equals(Hash.EMPTY_TRIE_HASH)
                  ? Bytes.EMPTY
                  : account.getStorageRoot().getBytes());
          out.writeBytes(
              account.getCodeHash().equals(Hash.EMPTY) ? Bytes.EMPTY : account.getCodeHash().getBytes());
          out.endList();
        });
  }
}
