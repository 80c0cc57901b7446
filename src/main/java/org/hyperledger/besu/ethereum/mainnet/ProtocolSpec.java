package org.hyperledger.besu.ethereum.mainnet;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;

/**
 * The rules of one fork: the header fields it has, the checks of headers and bodies received from
 * peers, and its block processor.
 */
public class ProtocolSpec {

  /** The header fields added by forks after the first, in their order in the header. */
  public enum HeaderField {
    BASE_FEE,
    WITHDRAWALS_ROOT,
    BLOB_GAS,
    PARENT_BEACON_BLOCK_ROOT,
    REQUESTS_HASH,
    BAL_HASH
  }

  private final Set<HeaderField> headerFields;
  private final BlockProcessor blockProcessor;

  ProtocolSpec(final Set<HeaderField> headerFields, final BlockProcessor blockProcessor) {
    this.headerFields =
        headerFields.isEmpty() ? EnumSet.noneOf(HeaderField.class) : EnumSet.copyOf(headerFields);
    this.blockProcessor = blockProcessor;
  }

  public BlockProcessor getBlockProcessor() {
    return blockProcessor;
  }

  /**
   * Whether a header has exactly the fields of this fork and uses no more gas than its limit.
   *
   * @param header the header
   * @return true when valid
   */
  public boolean isValidHeader(final BlockHeader header) {
    return has(HeaderField.BASE_FEE, header.getBaseFee())
        && has(HeaderField.WITHDRAWALS_ROOT, header.getWithdrawalsRoot())
        && has(HeaderField.BLOB_GAS, header.getBlobGasUsed())
        && has(HeaderField.BLOB_GAS, header.getExcessBlobGas())
        && has(HeaderField.PARENT_BEACON_BLOCK_ROOT, header.getParentBeaconBlockRoot())
        && has(HeaderField.REQUESTS_HASH, header.getRequestsHash())
        && has(HeaderField.BAL_HASH, header.getBalHash())
        && header.getGasUsed() <= header.getGasLimit();
  }

  /**
   * Whether a header of this fork is valid and directly follows its parent: the next number, the
   * parent's hash, a later timestamp.
   *
   * @param parent the parent's header
   * @param child the header checked
   * @return true when valid
   */
  public boolean isValidChild(final BlockHeader parent, final BlockHeader child) {
    return isValidHeader(child)
        && child.getNumber() == parent.getNumber() + 1
        && child.getParentHash().equals(parent.getHash())
        && child.getTimestamp() > parent.getTimestamp();
  }

  /**
   * Whether a body is the one a header of this fork commits to: its transactions, ommers and, from
   * the fork that adds them, withdrawals.
   *
   * @param header the header
   * @param body the body
   * @return true when the body matches
   */
  public boolean isValidBody(final BlockHeader header, final SyncBlockBody body) {
    final Optional<List<Bytes>> withdrawals = body.getWithdrawalsRlp();
    return has(HeaderField.WITHDRAWALS_ROOT, withdrawals)
        && header.getTransactionsRoot()
            .equals(BodyValidation.transactionsRoot(body.getEncodedTransactions()))
        && header.getOmmersHash().equals(BodyValidation.ommersHash(body.getOmmersRlp()))
        && header
            .getWithdrawalsRoot()
            .equals(withdrawals.map(BodyValidation::withdrawalsRoot));
  }

  /** Whether a value is present exactly when this fork has the field. */
  private boolean has(final HeaderField field, final Optional<?> value) {
    return value.isPresent() == headerFields.contains(field);
  }
}
