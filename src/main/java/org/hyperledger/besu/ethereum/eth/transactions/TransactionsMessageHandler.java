package org.hyperledger.besu.ethereum.eth.transactions;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.core.Transaction;
import org.hyperledger.besu.ethereum.eth.messages.TransactionsMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands the transactions peers gossip in eth Transactions messages to the pool while enabled. */
public final class TransactionsMessageHandler {

  private static final Logger LOG = LoggerFactory.getLogger(TransactionsMessageHandler.class);

  private final TransactionPool transactionPool;

  /**
   * Creates the handler.
   *
   * @param transactionPool the pool the transactions go to
   */
  public TransactionsMessageHandler(final TransactionPool transactionPool) {
    this.transactionPool = transactionPool;
  }

  /**
   * Decodes a Transactions message and offers its transactions to the pool. A transaction that
   * cannot be read, such as one of a type the pool does not take, is skipped.
   *
   * @param message the message
   * @throws RLPException if the message is not a list
   */
  public void handle(final MessageData message) {
    if (!transactionPool.isEnabled()) {
      return;
    }
    final List<Transaction> transactions = new ArrayList<>();
    for (final Bytes item : TransactionsMessage.readFrom(message).transactions()) {
      try {
        transactions.add(Transaction.readFrom(RLP.input(item)));
      } catch (final RLPException e) {
        LOG.debug("Skipping a gossiped transaction: {}", e.getMessage());
      }
    }
    transactionPool.addRemoteTransactions(transactions);
  }
}
