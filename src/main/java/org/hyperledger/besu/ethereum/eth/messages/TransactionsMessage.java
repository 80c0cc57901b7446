package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;

/**
 * eth Transactions: {@code [transaction, ...]}, each a legacy transaction's list or a typed one's
 * string. The transactions are kept as their RLP items.
 */
public final class TransactionsMessage extends AbstractMessageData {

  /** The message code. */
  private static final int CODE = EthProtocol.TRANSACTIONS;

  private TransactionsMessage(final Bytes data) {
    super(data);
  }

  /**
   * Builds the message.
   *
   * @param transactions each transaction's RLP item
   * @return the message
   */
  public static TransactionsMessage create(final List<Bytes> transactions) {
    return new TransactionsMessage(
        RLP.encode(
            out ->
                out.writeList(transactions, (transaction, item) -> item.writeRaw(transaction))));
  }

  /**
   * Reads a received message.
   *
   * @param message a message with this code
   * @return the message
   * @throws IllegalArgumentException if the code is another
   */
  public static TransactionsMessage readFrom(final MessageData message) {
    if (message instanceof TransactionsMessage transactions) {
      return transactions;
    }
    return new TransactionsMessage(EthMessages.payload(message, CODE));
  }

  /**
   * Decodes the transactions.
   *
   * @return each transaction's RLP item
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the payload is malformed
   */
  public List<Bytes> transactions() {
    return RLP.input(data).readList(item -> item.readAsRlp().raw());
  }

  @Override
  public int getCode() {
    return CODE;
  }
}
