package org.hyperledger.besu.ethereum.eth.sync.snap2.net;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.eth.messages.GetBlockAccessListsMessageData;
import org.hyperledger.besu.ethereum.eth.messages.snap.GetAccountRangeMessage;
import org.hyperledger.besu.ethereum.eth.messages.snap.GetBlockAccessListsMessage;
import org.hyperledger.besu.ethereum.eth.messages.snap.GetByteCodesMessage;
import org.hyperledger.besu.ethereum.eth.messages.snap.GetStorageRangeMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.BytesValueRLPOutput;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;

/** Builders and decoders for the snap wire messages. */
public final class SnapMessages {

  /**
   * Static helpers only; not instantiable.
   */
  private SnapMessages() {}

  // === request builders ===

  /**
   * Builds a {@code GET_ACCOUNT_RANGE} request.
   *
   * @param stateRoot the state root the request is anchored at
   * @param origin the first account hash requested
   * @param limit the last account hash requested
   * @param responseBytes the response byte budget to request
   * @return the built message data
   */
  public static MessageData getAccountRange(
      final Bytes32 stateRoot, final Bytes32 origin, final Bytes32 limit, final long responseBytes) {
    // Fields are positional on the wire: stateRoot, origin, limit, then the byte budget.
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeBytes(stateRoot);
    out.writeBytes(origin);
    out.writeBytes(limit);
    out.writeLongScalar(responseBytes);
    out.endList();
    return new GetAccountRangeMessage(out.encoded());
  }

  /**
   * Builds a {@code GET_STORAGE_RANGES} request.
   *
   * @param stateRoot the state root the request is anchored at
   * @param accounts the accounts to fetch storage for
   * @param origin the first storage slot hash requested
   * @param limit the last storage slot hash requested
   * @param responseBytes the response byte budget to request
   * @return the built message data
   */
  public static MessageData getStorageRanges(
      final Bytes32 stateRoot,
      final List<Bytes32> accounts,
      final Bytes32 origin,
      final Bytes32 limit,
      final long responseBytes) {
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeBytes(stateRoot);
    // The account hashes are nested as their own list inside the outer request list.
    out.writeList(accounts, (account, list) -> list.writeBytes(account));
    out.writeBytes(origin);
    out.writeBytes(limit);
    out.writeLongScalar(responseBytes);
    out.endList();
    return new GetStorageRangeMessage(out.encoded());
  }

  /**
   * Builds a {@code GET_BYTECODES} request.
   *
   * @param codeHashes the code hashes to resolve
   * @param responseBytes the response byte budget to request
   * @return the built message data
   */
  public static MessageData getByteCodes(final List<Bytes32> codeHashes, final long responseBytes) {
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    // Code hashes are a nested list, followed by the byte budget.
    out.writeList(codeHashes, (hash, list) -> list.writeBytes(hash));
    out.writeLongScalar(responseBytes);
    out.endList();
    return new GetByteCodesMessage(out.encoded());
  }

  /**
   * Builds a {@code GET_BLOCK_ACCESS_LISTS} request.
   *
   * @param blockHashes the block hashes to fetch access lists for
   * @param responseBytes the response byte budget to request
   * @return the built message data
   */
  public static MessageData getBlockAccessLists(
      final List<Hash> blockHashes, final long responseBytes) {
    // The shared encoder takes the budget as a BigInteger.
    return new GetBlockAccessListsMessage(
        GetBlockAccessListsMessageData.encodeSnapRequest(
            blockHashes, BigInteger.valueOf(responseBytes)));
  }

  // === response decoders + records ===

  /**
   * Accounts in a ranged response: parallel {@code hashes} and their full-encoded {@code accounts},
   * plus the boundary {@code proof} (empty if the response carried none).
   *
   * @param hashes the account hashes
   * @param accounts the full-encoded accounts, parallel to {@code hashes}
   * @param proof the boundary proof (possibly empty)
   */
  public record AccountRange(List<Bytes32> hashes, List<Bytes> accounts, List<Bytes> proof) {}

  /**
   * Slots in a storage response: per-account parallel {@code slotHashes} and {@code slotValues},
   * plus the boundary {@code proof} (empty if the response carried none).
   *
   * @param slotHashes the slot hashes, per account
   * @param slotValues the slot values, parallel to {@code slotHashes}
   * @param proof the boundary proof (possibly empty)
   */
  public record StorageRanges(
      List<List<Bytes32>> slotHashes, List<List<Bytes>> slotValues, List<Bytes> proof) {}

  /**
   * Expected layout: [requestId, [[hash, account], ...], [proofNode, ...]]. Anything other than
   * message code 1 is rejected.
   */
  public static AccountRange accountRange(final MessageData message) {
    checkCode(message, SnapProtocol.ACCOUNT_RANGE);
    final RLPInput in = enterResponse(message);
    final List<Bytes32> hashes = new ArrayList<>();
    final List<Bytes> accounts = new ArrayList<>();
    in.enterList();
    while (!in.isEndOfCurrentList()) {
      in.enterList();
      hashes.add(in.readBytes32());
      // Each account is re-encoded to the full four-field form, whether the peer sent it slim or
      // full.
      accounts.add(fullAccount(in));
      in.leaveList();
    }
    in.leaveList();
    // A response that ends without a proof element yields an empty proof list.
    final List<Bytes> proof = readByteList(in);
    return new AccountRange(hashes, accounts, proof);
  }

  /**
   * Expected layout: [requestId, [[[slotHash, value], ...] per account], [proofNode, ...]].
   * Anything other than message code 3 is rejected.
   */
  public static StorageRanges storageRanges(final MessageData message) {
    checkCode(message, SnapProtocol.STORAGE_RANGES);
    final RLPInput in = enterResponse(message);
    final List<List<Bytes32>> slotHashes = new ArrayList<>();
    final List<List<Bytes>> slotValues = new ArrayList<>();
    in.enterList();
    while (!in.isEndOfCurrentList()) {
      final List<Bytes32> hashes = new ArrayList<>();
      final List<Bytes> values = new ArrayList<>();
      in.enterList();
      while (!in.isEndOfCurrentList()) {
        in.enterList();
        hashes.add(in.readBytes32());
        // Slot values are taken as raw bytes with no length check; only the hashes must be 32
        // bytes.
        values.add(in.readBytes());
        in.leaveList();
      }
      in.leaveList();
      // Hashes and values are added together, so both outer lists stay index-aligned per account.
      slotHashes.add(hashes);
      slotValues.add(values);
    }
    in.leaveList();
    final List<Bytes> proof = readByteList(in);
    return new StorageRanges(slotHashes, slotValues, proof);
  }

  /**
   * RLP-encodes a slim account to the full four-field form, filling an empty storage root or code
   * hash with the empty trie hash or empty code hash.
   */
  private static Bytes fullAccount(final RLPInput in) {
    in.enterList();
    // Nonce and balance must be scalars; a list in either position is rejected as an RLP error.
    if (in.nextIsList()) {
      throw new RLPException("invalid account nonce");
    }
    // Kept as raw RLP and written back with writeRaw, so the scalar bytes pass through without
    // re-encoding.
    final Bytes nonce = in.readAsRlp().raw();
    if (in.nextIsList()) {
      throw new RLPException("invalid account balance");
    }
    final Bytes balance = in.readAsRlp().raw();
    // A slim account with an empty storage root gets the empty trie hash, and an empty code hash
    // gets Hash.EMPTY.
    final Bytes storageRoot = readHashOr(in, Hash.EMPTY_TRIE_HASH.getBytes());
    final Bytes codeHash = readHashOr(in, Hash.EMPTY.getBytes());
    in.leaveList();
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeRaw(nonce);
    out.writeRaw(balance);
    out.writeBytes(storageRoot);
    out.writeBytes(codeHash);
    out.endList();
    return out.encoded();
  }

  private static Bytes readHashOr(final RLPInput in, final Bytes empty) {
    final Bytes value = in.readBytes();
    if (value.isEmpty()) {
      return empty;
    }
    // Any non-empty length other than 32 fails; for example, 20 bytes gives "invalid hash size
    // 20".
    if (value.size() != Bytes32.SIZE) {
      throw new RLPException("invalid hash size " + value.size());
    }
    return value;
  }

  private static List<Bytes> readByteList(final RLPInput in) {
    final List<Bytes> out = new ArrayList<>();
    // The proof is optional: if the response list ends here, the result is an empty list.
    if (in.isEndOfCurrentList()) {
      return out;
    }
    in.enterList();
    while (!in.isEndOfCurrentList()) {
      out.add(in.readBytes());
    }
    in.leaveList();
    return out;
  }

  /** Enters the response list and skips the leading {@code requestId}. */
  private static RLPInput enterResponse(final MessageData message) {
    final RLPInput in = RLP.input(message.getData());
    in.enterList();
    // The requestId is skipped without being checked here.
    in.skipNext();
    return in;
  }

  private static void checkCode(final MessageData message, final int expected) {
    // Throws IllegalArgumentException rather than RLPException, so a wrong message type stays
    // distinct from malformed content.
    if (message.getCode() != expected) {
      throw new IllegalArgumentException(
          "unexpected message code " + message.getCode() + ", expected " + expected);
    }
  }
}
