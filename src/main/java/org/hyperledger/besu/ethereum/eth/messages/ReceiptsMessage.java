package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;
import java.util.function.Function;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/**
 * eth Receipts: the receipts of each block asked, {@code [[receipt, ...], ...]}. Up to eth/68 a
 * receipt is {@code [status, cumulativeGas, bloom, logs]}, typed ones as a string {@code type ||
 * rlp}; from eth/69 on it is {@code [type, status, cumulativeGas, logs]}. From eth/70 on the lists
 * are preceded by a flag telling that the last block's list is incomplete: {@code
 * [lastBlockIncomplete, [[receipt, ...], ...]]}.
 */
public final class ReceiptsMessage extends AbstractMessageData {

  private ReceiptsMessage(final Bytes data) {
    super(data);
  }

  /**
   * Builds an eth/69 answer.
   *
   * @param receipts the receipts of each block, in the order asked
   * @return the message
   */
  public static ReceiptsMessage create(final List<List<SyncTransactionReceipt>> receipts) {
    return new ReceiptsMessage(RLP.encode(out -> writeLists(out, receipts)));
  }

  /**
   * Builds an answer from eth/70 on.
   *
   * @param receipts the receipts of each block, in the order asked
   * @param lastBlockIncomplete whether the last block's list stops short
   * @return the message
   */
  public static ReceiptsMessage create(
      final List<List<SyncTransactionReceipt>> receipts, final boolean lastBlockIncomplete) {
    return new ReceiptsMessage(
        RLP.encode(
            out -> {
              out.startList();
              out.writeIntScalar(lastBlockIncomplete ? 1 : 0);
              writeLists(out, receipts);
              out.endList();
            }));
  }

  private static void writeLists(
      final RLPOutput out, final List<List<SyncTransactionReceipt>> receipts) {
    out.writeList(
        receipts,
        (block, list) ->
            list.writeList(block, (receipt, item) -> item.writeRaw(receipt.getRlpBytes())));
  }

  /**
   * Reads a received answer.
   *
   * @param message a message with this code
   * @return the answer
   * @throws IllegalArgumentException if the code is another
   */
  public static ReceiptsMessage readFrom(final MessageData message) {
    if (message instanceof ReceiptsMessage receipts) {
      return receipts;
    }
    return new ReceiptsMessage(EthMessages.payload(message, EthProtocol.RECEIPTS));
  }

  /**
   * Decodes the receipts into the eth/69 form, whatever the version they were sent in.
   *
   * @param ethVersion the eth version agreed with the sender
   * @return the receipts of each block, and whether the last list stops short
   * @throws RLPException if the payload is malformed
   */
  public SyncReceipts syncReceipts(final int ethVersion) {
    final RLPInput in = RLP.input(data);
    final boolean flagged = ethVersion >= 70;
    if (flagged) {
      in.enterList();
    }
    final boolean lastBlockIncomplete = flagged && in.readIntScalar() != 0;
    final Function<RLPInput, SyncTransactionReceipt> reader =
        ethVersion >= 69 ? ReceiptsMessage::read : ReceiptsMessage::readEth68;
    final List<List<SyncTransactionReceipt>> receipts =
        in.readList(block -> block.readList(reader));
    if (flagged) {
      in.leaveList();
    }
    return new SyncReceipts(receipts, lastBlockIncomplete);
  }

  private static SyncTransactionReceipt read(final RLPInput in) {
    if (!in.nextIsList()) {
      throw new RLPException("A receipt must be a list");
    }
    return new SyncTransactionReceipt(in.readAsRlp().raw());
  }

  /**
   * Turns {@code [status, gas, bloom, logs]}, typed or not,
   * into {@code [type, status, gas, logs]}.
   */
  private static SyncTransactionReceipt readEth68(final RLPInput in) {
    final int type;
    final RLPInput fields;
    if (in.nextIsList()) {
      type = 0;
      fields = in.readAsRlp();
    } else {
      final Bytes typed = in.readBytes();
      if (typed.isEmpty()) {
        throw new RLPException("An empty typed receipt");
      }
      type = typed.get(0) & 0xff;
      fields = RLP.input(typed.slice(1));
    }
    fields.enterList();
    final Bytes status = fields.readAsRlp().raw();
    final Bytes cumulativeGas = fields.readAsRlp().raw();
    // The bloom is left out: it follows from the logs.
    fields.skipNext();
    final Bytes logs = fields.readAsRlp().raw();
    fields.leaveList();
    return new SyncTransactionReceipt(
        RLP.encode(
            out -> {
              out.startList();
              out.writeIntScalar(type);
              out.writeRaw(status);
              out.writeRaw(cumulativeGas);
              out.writeRaw(logs);
              out.endList();
            }));
  }

  @Override
  public int getCode() {
    return EthProtocol.RECEIPTS;
  }

  /**
   * Decoded receipts.
   *
   * @param receipts the receipts of each block, in the order sent
   * @param lastBlockIncomplete whether the last block's list stops short (eth/70 on)
   */
  public record SyncReceipts(
      List<List<SyncTransactionReceipt>> receipts, boolean lastBlockIncomplete) {}
}
