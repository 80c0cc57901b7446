/*
 * Holds a block header, checks it, and converts it to and from its RLP list. readFrom reads the
 * fixed fields in order and rejects a logs bloom or nonce of the wrong byte length. It then reads
 * each optional fork field until the list ends and passes everything to the constructor, which
 * rejects an optional field that follows an absent one. writeTo writes the fields in the same
 * order and skips the absent optional ones. The hash is computed from writeTo's output on first
 * request and then reused.
 */
package org.hyperledger.besu.ethereum.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/**
 * A block header. The fields added by later forks are optional and, when present, encoded after
 * the nonce in this order: base fee, withdrawals root, blob gas used, excess blob gas, parent
 * beacon block root, requests hash and block access list hash. The hash is the Keccak-256 of the
 * RLP.
 */
public class BlockHeader extends ProcessableBlockHeader {

  /**
   * Checked only by readFrom; the constructor accepts a bloom of any length.
   */
  private static final int BLOOM_SIZE = 256;
  /**
   * readFrom rejects a nonce whose raw bytes are not exactly this long, before turning them into a
   * long.
   */
  private static final int NONCE_SIZE = 8;

  private final Hash ommersHash;
  private final Hash stateRoot;
  private final Hash transactionsRoot;
  private final Hash receiptsRoot;
  private final Bytes logsBloom;
  private final long gasUsed;
  private final Bytes extraData;
  private final long nonce;
  /**
   * An empty value means the header predates the fork that adds the field; the constructor allows
   * only a run of present fields with no gaps.
   */
  private final Optional<Hash> withdrawalsRoot;
  private final Optional<Long> blobGasUsed;
  private final Optional<Long> excessBlobGas;
  private final Optional<Hash> requestsHash;
  private final Optional<Hash> balHash;
  /**
   * Suppliers.memoize runs the encoding on the first call only, so getHash, getBlockHash and
   * toLogString share a single computation.
   */
  private final Supplier<Hash> hash =
      Suppliers.memoize(() -> Hash.hash(RLP.encode(this::writeTo)));

  public BlockHeader(
      final Hash parentHash,
      final Hash ommersHash,
      final Address coinbase,
      final Hash stateRoot,
      final Hash transactionsRoot,
      final Hash receiptsRoot,
      final Bytes logsBloom,
      final Difficulty difficulty,
      final long number,
      final long gasLimit,
      final long gasUsed,
      final long timestamp,
      final Bytes extraData,
      final Hash mixHash,
      final long nonce,
      final Optional<Wei> baseFee,
      final Optional<Hash> withdrawalsRoot,
      final Optional<Long> blobGasUsed,
      final Optional<Long> excessBlobGas,
      final Optional<Hash> parentBeaconBlockRoot,
      final Optional<Hash> requestsHash,
      final Optional<Hash> balHash) {
    // Base fee and parent beacon block root are held by the superclass, not here; writeTo writes
    // them from there in their RLP positions.
    super(
        parentHash,
        coinbase,
        difficulty,
        number,
        gasLimit,
        timestamp,
        baseFee,
        mixHash,
        parentBeaconBlockRoot);
    this.ommersHash = ommersHash;
    this.stateRoot = stateRoot;
    this.transactionsRoot = transactionsRoot;
    this.receiptsRoot = receiptsRoot;
    this.logsBloom = logsBloom;
    this.gasUsed = gasUsed;
    this.extraData = extraData;
    this.nonce = nonce;
    this.withdrawalsRoot = withdrawalsRoot;
    this.blobGasUsed = blobGasUsed;
    this.excessBlobGas = excessBlobGas;
    this.requestsHash = requestsHash;
    this.balHash = balHash;
    // The optional fields are positional in the RLP, so a field may only be present when every
    // field before it is.
    final List<Optional<?>> optionals =
        List.of(
            baseFee,
            withdrawalsRoot,
            blobGasUsed,
            excessBlobGas,
            parentBeaconBlockRoot,
            requestsHash,
            balHash);
    // Counts the leading present fields. Example: base fee and withdrawals root present, blob gas
    // used empty, gives 2. The check then looks at the last five fields, so a present parent
    // beacon block root there fails the check with an IllegalArgumentException.
    final long present = optionals.stream().takeWhile(Optional::isPresent).count();
    Preconditions.checkArgument(
        optionals.stream().skip(present).noneMatch(Optional::isPresent),
        "an optional header field is present after an absent one");
  }

  /**
   * Reads a header from its RLP list.
   *
   * @param in the input, positioned at the header's list
   * @return the header
   */
  public static BlockHeader readFrom(final RLPInput in) {
    // The reads must follow writeTo's field order exactly, since RLP list items carry no names.
    in.enterList();
    final Hash parentHash = Hash.wrap(in.readBytes32());
    final Hash ommersHash = Hash.wrap(in.readBytes32());
    final Address coinbase = Address.wrap(in.readBytes());
    final Hash stateRoot = Hash.wrap(in.readBytes32());
    final Hash transactionsRoot = Hash.wrap(in.readBytes32());
    final Hash receiptsRoot = Hash.wrap(in.readBytes32());
    final Bytes logsBloom = in.readBytes();
    // Without this check, a bloom of the wrong length would be accepted, as the constructor does
    // not check its size.
    if (logsBloom.size() != BLOOM_SIZE) {
      throw new RLPException("logs bloom of " + logsBloom.size() + " bytes");
    }
    final Difficulty difficulty = Difficulty.of(in.readUInt256Scalar());
    final long number = in.readLongScalar();
    final long gasLimit = in.readLongScalar();
    final long gasUsed = in.readLongScalar();
    final long timestamp = in.readLongScalar();
    final Bytes extraData = in.readBytes();
    final Hash mixHash = Hash.wrap(in.readBytes32());
    // The nonce is read as raw bytes rather than a scalar so that its length can be checked;
    // toLong then builds the stored long.
    final Bytes nonce = in.readBytes();
    if (nonce.size() != NONCE_SIZE) {
      throw new RLPException("nonce of " + nonce.size() + " bytes");
    }
    // Each optional field is read only while the list has items left. Once one is missing, every
    // later call also sees the end of the list and returns empty. This matches the no-gap rule the
    // constructor enforces.
    final Optional<Wei> baseFee = optional(in, i -> Wei.of(i.readUInt256Scalar()));
    final Optional<Hash> withdrawalsRoot = optional(in, i -> Hash.wrap(i.readBytes32()));
    final Optional<Long> blobGasUsed = optional(in, RLPInput::readLongScalar);
    final Optional<Long> excessBlobGas = optional(in, RLPInput::readLongScalar);
    final Optional<Hash> parentBeaconBlockRoot = optional(in, i -> Hash.wrap(i.readBytes32()));
    final Optional<Hash> requestsHash = optional(in, i -> Hash.wrap(i.readBytes32()));
    final Optional<Hash> balHash = optional(in, i -> Hash.wrap(i.readBytes32()));
    in.leaveList();
    return new BlockHeader(
        parentHash,
        ommersHash,
        coinbase,
        stateRoot,
        transactionsRoot,
        receiptsRoot,
        logsBloom,
        difficulty,
        number,
        gasLimit,
        gasUsed,
        timestamp,
        extraData,
        mixHash,
        nonce.toLong(),
        baseFee,
        withdrawalsRoot,
        blobGasUsed,
        excessBlobGas,
        parentBeaconBlockRoot,
        requestsHash,
        balHash);
  }

  /**
   * Returns empty without consuming input when the current list is exhausted; otherwise it applies
   * the reader to the next item.
   */
  private static <T> Optional<T> optional(
      final RLPInput in, final Function<RLPInput, T> reader) {
    return in.isEndOfCurrentList() ? Optional.empty() : Optional.of(reader.apply(in));
  }

  /**
   * Writes the header as an RLP list.
   *
   * @param out the output
   */
  public void writeTo(final RLPOutput out) {
    out.startList();
    out.writeBytes(parentHash.getBytes());
    out.writeBytes(ommersHash.getBytes());
    out.writeBytes(coinbase.getBytes());
    out.writeBytes(stateRoot.getBytes());
    out.writeBytes(transactionsRoot.getBytes());
    out.writeBytes(receiptsRoot.getBytes());
    out.writeBytes(logsBloom);
    out.writeUInt256Scalar(difficulty.toUInt256());
    out.writeLongScalar(number);
    out.writeLongScalar(gasLimit);
    out.writeLongScalar(gasUsed);
    out.writeLongScalar(timestamp);
    out.writeBytes(extraData);
    out.writeBytes(mixHash.getBytes());
    // The nonce goes out as bytes rather than as a scalar, the form readFrom reads back.
    out.writeBytes(Bytes.ofUnsignedLong(nonce));
    // Absent optional fields write nothing. Because the constructor forbids gaps, every present
    // field keeps its fixed position in the list.
    baseFee.ifPresent(fee -> out.writeUInt256Scalar(fee.toUInt256()));
    withdrawalsRoot.ifPresent(root -> out.writeBytes(root.getBytes()));
    blobGasUsed.ifPresent(out::writeLongScalar);
    excessBlobGas.ifPresent(out::writeLongScalar);
    parentBeaconBlockRoot.ifPresent(root -> out.writeBytes(root.getBytes()));
    requestsHash.ifPresent(requests -> out.writeBytes(requests.getBytes()));
    balHash.ifPresent(bal -> out.writeBytes(bal.getBytes()));
    out.endList();
  }

  /** The block hash: Keccak-256 of the header's RLP. */
  public Hash getHash() {
    return hash.get();
  }

  /** The block hash, the same value as {@link #getHash()}. */
  public Hash getBlockHash() {
    return hash.get();
  }

  public Hash getOmmersHash() {
    return ommersHash;
  }

  public Hash getStateRoot() {
    return stateRoot;
  }

  public Hash getTransactionsRoot() {
    return transactionsRoot;
  }

  public Hash getReceiptsRoot() {
    return receiptsRoot;
  }

  public long getGasUsed() {
    return gasUsed;
  }

  public Optional<Hash> getWithdrawalsRoot() {
    return withdrawalsRoot;
  }

  public Optional<Long> getBlobGasUsed() {
    return blobGasUsed;
  }

  public Optional<Long> getExcessBlobGas() {
    return excessBlobGas;
  }

  public Optional<Hash> getRequestsHash() {
    return requestsHash;
  }

  /** The block access list hash, empty before the fork that adds block access lists. */
  public Optional<Hash> getBalHash() {
    return balHash;
  }

  /** The block number and hash, for log messages. */
  public String toLogString() {
    // Calling this may trigger the first hash computation, which encodes the whole header.
    return number + " (" + getHash() + ")";
  }
}
