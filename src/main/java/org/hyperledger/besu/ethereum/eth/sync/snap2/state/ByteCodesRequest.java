/*
 * Requests contract bytecode by hash over snap and maps the reply to hash and code. The hash list
 * is copied at construction, so later changes to the caller's list do not alter the request.
 * decode hashes each returned code and walks the requested list with one forward cursor, so the
 * result holds only requested codes, in request order, and keeps the reply's order. An empty reply
 * raises EmptyResponseException; a code with no match further down the list raises
 * InvalidResponseException with a disconnect.
 */
package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.manager.EthPeer;
import org.hyperledger.besu.ethereum.eth.messages.snap.ByteCodesMessage;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SnapMessages;
import org.hyperledger.besu.ethereum.eth.sync.snap2.net.SyncRequest;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;

/** One bytecode request: the bytes of a set of contracts, addressed by hash. */
final class ByteCodesRequest implements SyncRequest<Map<Bytes32, Bytes>> {

  private final List<Bytes32> codeHashes;
  private final long bytes;

  ByteCodesRequest(final List<Bytes32> codeHashes, final long bytes) {
    // List.copyOf gives an unmodifiable copy and rejects null elements.
    this.codeHashes = List.copyOf(codeHashes);
    this.bytes = bytes;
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
  public String name() {
    return "bytecodes";
  }

  @Override
  public MessageData message(final EthPeer peer) {
    return SnapMessages.getByteCodes(codeHashes, bytes);
  }

  @Override
  public Map<Bytes32, Bytes> decode(final MessageData response, final EthPeer peer) {
    final Collection<Bytes> codes =
        ByteCodesMessage.readFrom(response).bytecodes(true).codes();
    if (codes.isEmpty()) {
      throw new EmptyResponseException("no bytecode");
    }
    // Replies must follow request order but may skip codes: match each reply against the
    // remaining requested hashes, rejecting anything unrequested or out of order.
    final Map<Bytes32, Bytes> out = new LinkedHashMap<>();
    // Example: requested [A, B, C], reply hashing to A then C: A matches at index 0 and next
    // becomes 1; C skips B and matches at 2. A reply of C then A fails, because after C the cursor
    // is at 3, past the end.
    int next = 0;
    for (final Bytes code : codes) {
      final Bytes32 hash = Hash.hash(code).getBytes();
      while (next < codeHashes.size() && !codeHashes.get(next).equals(hash)) {
        next++;
      }
      if (next == codeHashes.size()) {
        throw new InvalidResponseException("unrequested or unordered bytecode", true);
      }
      out.put(hash, code);
      next++;
    }
    return out;
  }
}
