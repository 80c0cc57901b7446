/*
 * Builds a snap account-range request for one slice of the pivot's account trie and turns the
 * peer's reply into a proof-checked Result. message sends the pivot's state root with the origin,
 * limit and byte budget; decode parses the reply, treats one with neither hashes nor proof as
 * empty, and verifies the hashes and accounts against that root from the origin. The verifier's
 * hasMore flag is carried into the Result, and startsWith lets a caller check that the slice
 * begins at a given hash.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SnapMessages;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.eth.sync.snap2.trie.RangeProof;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;

/** One account-range request: the next slice of one contiguous range of the pivot's account trie. */
final class AccountRangeRequest implements SyncRequest<AccountRangeRequest.Result> {

  /** Verified slice of one contiguous range. */
  record Result(List<Bytes32> hashes, List<Bytes> accounts, boolean hasMore) {
    /** Whether the slice starts at the given hash. */
    boolean startsWith(final Bytes32 origin) {
      // An empty slice starts at no hash, so an empty list returns false instead of failing on
      // getFirst.
      return !hashes.isEmpty() && hashes.getFirst().equals(origin);
    }
  }

  final Pivot pivot;
  final Bytes32 origin;
  final Bytes32 limit;
  private final long bytes;
  private final String name;

  AccountRangeRequest(
      final Pivot pivot, final Bytes32 origin, final Bytes32 limit, final long bytes, final String name) {
    this.pivot = pivot;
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
    // Peers are compared against the pivot block number, so only heads at or above the pivot
    // qualify.
    return pivot.header().getNumber();
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public MessageData message(final EthPeer peer) {
    return SnapMessages.getAccountRange(pivot.root(), origin, limit, bytes);
  }

  @Override
  public Result decode(final MessageData response, final EthPeer peer) {
    final SnapMessages.AccountRange range = SnapMessages.accountRange(response);
    // A reply with no hashes but a proof still goes on to verification; only a reply with neither
    // counts as having no data.
    if (range.hashes().isEmpty() && range.proof().isEmpty()) {
      throw new EmptyResponseException("no account range for root " + pivot.root());
    }
    final RangeProof.Result verified =
        RangeProof.verify(pivot.root(), origin, range.hashes(), range.accounts(), range.proof());
    if (!verified.valid()) {
      // Passing true picks the malformed-message disconnect reason through the boolean
      // constructor.
      throw new InvalidResponseException("invalid account range proof", true);
    }
    return new Result(range.hashes(), range.accounts(), verified.hasMore());
  }
}
