package org.hyperledger.besu.ethereum.core;

import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;

/**
 * The body of a block as downloaded during sync, {@code [transactions, ommers, withdrawals?]}, kept
 * as raw RLP with the parts its roots are computed from.
 */
public final class SyncBlockBody {

  private final Bytes rlp;
  private final List<Bytes> encodedTransactions;
  private final Bytes ommersRlp;
  private final Optional<List<Bytes>> withdrawalsRlp;

  private SyncBlockBody(
      final Bytes rlp,
      final List<Bytes> encodedTransactions,
      final Bytes ommersRlp,
      final Optional<List<Bytes>> withdrawalsRlp) {
    this.rlp = rlp;
    this.encodedTransactions = encodedTransactions;
    this.ommersRlp = ommersRlp;
    this.withdrawalsRlp = withdrawalsRlp;
  }

  /**
   * Reads a body.
   *
   * @param in the input, positioned at the body's list
   * @return the body
   */
  public static SyncBlockBody readFrom(final RLPInput in) {
    final RLPInput body = in.readAsRlp();
    body.enterList();
    // A typed transaction sits in the body as a string holding type || payload, which is also its
    // encoding in the transactions trie; a legacy one is a list, used as it is.
    final List<Bytes> transactions =
        body.readList(tx -> tx.nextIsList() ? tx.readAsRlp().raw() : tx.readBytes());
    if (!body.nextIsList()) {
      throw new RLPException("ommers must be a list");
    }
    final Bytes ommers = body.readAsRlp().raw();
    final Optional<List<Bytes>> withdrawals =
        body.isEndOfCurrentList()
            ? Optional.empty()
            : Optional.of(body.readList(withdrawal -> withdrawal.readAsRlp().raw()));
    body.leaveList();
    return new SyncBlockBody(body.raw(), transactions, ommers, withdrawals);
  }

  /** The body's RLP. */
  public Bytes getRlp() {
    return rlp;
  }

  /** The transactions as the transactions trie holds them. */
  public List<Bytes> getEncodedTransactions() {
    return encodedTransactions;
  }

  /** The RLP list of ommer headers. */
  public Bytes getOmmersRlp() {
    return ommersRlp;
  }

  /** The RLP of each withdrawal, empty before the fork that adds withdrawals. */
  public Optional<List<Bytes>> getWithdrawalsRlp() {
    return withdrawalsRlp;
  }
}
