package org.hyperledger.besu.ethereum.eth.messages;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.rlp.RLP;

/**
 * eth GetReceipts: {@code [blockHash, ...]}; from eth/70 on {@code [firstBlockReceiptIndex,
 * [blockHash, ...]]}, which asks for the first block's receipts from that index on.
 */
public final class GetReceiptsMessage extends AbstractMessageData {

  private GetReceiptsMessage(final Bytes data) {
    super(data);
  }

  /**
   * Asks for the receipts of blocks, before eth/70.
   *
   * @param blockHashes the blocks' hashes
   * @return the message
   */
  public static GetReceiptsMessage create(final List<Hash> blockHashes) {
    return new GetReceiptsMessage(RLP.encode(out -> EthMessages.writeHashes(out, blockHashes)));
  }

  /**
   * Asks for the receipts of blocks from eth/70 on.
   *
   * @param blockHashes the blocks' hashes
   * @param firstBlockReceiptIndex the index of the first receipt wanted in the first block
   * @return the message
   */
  public static GetReceiptsMessage create(
      final List<Hash> blockHashes, final int firstBlockReceiptIndex) {
    return new GetReceiptsMessage(
        RLP.encode(
            out -> {
              out.startList();
              out.writeIntScalar(firstBlockReceiptIndex);
              EthMessages.writeHashes(out, blockHashes);
              out.endList();
            }));
  }

  @Override
  public int getCode() {
    return EthProtocol.GET_RECEIPTS;
  }
}
