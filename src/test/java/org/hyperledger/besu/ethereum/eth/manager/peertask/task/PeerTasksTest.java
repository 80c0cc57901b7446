/*
 * Checks that the header, block body and receipt peer tasks accept a peer's answer only when it
 * agrees with what local headers commit to. Each test encodes hand-built data as a wire message,
 * passes it to the task's processResponse, and hands that output to validateResult, so the two
 * calls must run in that order. The returned validation response is then compared. Every task
 * shares one protocol schedule that returns the same spec for any block number and timestamp, so
 * no fork rules differ between cases.
 */
package org.hyperledger.besu.ethereum.eth.manager.peertask.task;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.core.SyncBlock;
import org.hyperledger.besu.ethereum.core.SyncBlockBody;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.core.encoding.receipt.SyncTransactionReceiptEncoder;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.manager.peertask.PeerTaskValidationResponse;
import org.hyperledger.besu.ethereum.eth.messages.BlockBodiesMessage;
import org.hyperledger.besu.ethereum.eth.messages.BlockHeadersMessage;
import org.hyperledger.besu.ethereum.eth.messages.ReceiptsMessage;
import org.hyperledger.besu.ethereum.mainnet.BodyValidation;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSchedule;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSpec;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSpecBuilder;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.SimpleNoCopyRlpEncoder;
import org.junit.jupiter.api.Test;

class PeerTasksTest {

  /**
   * The spec is built inside the anonymous class so that build can receive the schedule itself
   * through this. Its block processor builder just returns null.
   */
  private static final ProtocolSchedule SCHEDULE =
      new ProtocolSchedule() {
        private final ProtocolSpec spec =
            new ProtocolSpecBuilder().blockProcessorBuilder((t, r, m, s, b) -> null).build(this);

        @Override
        public ProtocolSpec getByBlockNumberOrTimestamp(final long number, final long timestamp) {
          return spec;
        }
      };

  /**
   * The receipts root defaults to the empty trie hash, the root of a block with no receipts.
   */
  private static BlockHeader header(final long number, final Hash parent, final Hash txRoot) {
    return header(number, parent, txRoot, Hash.EMPTY_TRIE_HASH);
  }

  /**
   * Only the number, parent hash, transactions root and receipts root vary. The timestamp is 1000
   * plus the number, so block 2 gets 1002. All other fields are fixed constants, so equal
   * arguments always give equal header hashes.
   */
  private static BlockHeader header(
      final long number, final Hash parent, final Hash txRoot, final Hash receiptsRoot) {
    return new BlockHeader(
        parent, Hash.EMPTY_LIST_HASH, Address.ZERO, Hash.ZERO, txRoot, receiptsRoot,
        Bytes.wrap(new byte[256]), Difficulty.ZERO, number, 30_000_000, 0, 1000 + number,
        Bytes.EMPTY, Hash.ZERO, 0, Optional.empty(), Optional.empty(), Optional.empty(),
        Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
  }

  @Test
  void headersMustLinkByParentHash() throws Exception {
    // h2 names h1's hash as its parent. stranger has the same number 2 but Hash.EMPTY as its
    // parent, so only the h2, h1 pair links.
    final BlockHeader h1 = header(1, Hash.ZERO, Hash.EMPTY_TRIE_HASH);
    final BlockHeader h2 = header(2, h1.getHash(), Hash.EMPTY_TRIE_HASH);
    final BlockHeader stranger = header(2, Hash.EMPTY, Hash.EMPTY_TRIE_HASH);
    // With the REVERSE direction starting at block 2, the test expects the answer ordered from
    // block 2 down to block 1.
    final GetHeadersFromPeerTask task =
        new GetHeadersFromPeerTask(2L, 2, 0, GetHeadersFromPeerTask.Direction.REVERSE, 0, SCHEDULE);

    assertThat(validate(task, List.of(h2, h1)))
        .isEqualTo(PeerTaskValidationResponse.RESULTS_VALID_AND_GOOD);
    assertThat(validate(task, List.of(stranger, h1)))
        .isEqualTo(PeerTaskValidationResponse.RESULTS_DO_NOT_MATCH_QUERY);
    // An empty answer gets its own response, distinct from a mismatch.
    assertThat(validate(task, List.of()))
        .isEqualTo(PeerTaskValidationResponse.NO_RESULTS_RETURNED);
  }

  /**
   * Decodes the message as an ETH68 peer's reply before validating the decoded headers.
   */
  private static PeerTaskValidationResponse validate(
      final GetHeadersFromPeerTask task, final List<BlockHeader> headers) throws Exception {
    return task.validateResult(
        task.processResponse(BlockHeadersMessage.create(headers), Set.of(EthProtocol.ETH68)));
  }

  @Test
  void bodyMustMatchTransactionsRoot() throws Exception {
    // An opaque transaction encoding; the test only needs these bytes to hash into a transactions
    // root.
    final Bytes tx = Bytes.fromHexString("0x02c3010203");
    // The body is an outer RLP list holding a one-item transaction list and then an empty list,
    // read back as a SyncBlockBody.
    final SyncBlockBody body =
        SyncBlockBody.readFrom(
            RLP.input(
                RLP.encode(
                    out -> {
                      out.startList();
                      out.writeList(List.of(tx), (t, item) -> item.writeBytes(t));
                      out.writeEmptyList();
                      out.endList();
                    })));
    // The root comes from the same transaction bytes the body carries, so a header holding it
    // should match while one holding the empty trie hash should not.
    final Hash root = BodyValidation.transactionsRoot(List.of(tx));

    assertThat(validateBody(header(1, Hash.ZERO, root), body))
        .isEqualTo(PeerTaskValidationResponse.RESULTS_VALID_AND_GOOD);
    assertThat(validateBody(header(1, Hash.ZERO, Hash.EMPTY_TRIE_HASH), body))
        .isEqualTo(PeerTaskValidationResponse.RESULTS_DO_NOT_MATCH_QUERY);
  }

  /**
   * Builds a bodies task for the single header, then decodes and validates a one-body message as
   * an ETH68 peer's reply.
   */
  private static PeerTaskValidationResponse validateBody(
      final BlockHeader header, final SyncBlockBody body) throws Exception {
    final GetSyncBlockBodiesFromPeerTask task =
        new GetSyncBlockBodiesFromPeerTask(List.of(header), SCHEDULE);
    return task.validateResult(
        task.processResponse(BlockBodiesMessage.create(List.of(body)), Set.of(EthProtocol.ETH68)));
  }

  @Test
  void receiptsMustMatchReceiptsRoot() throws Exception {
    // A hand-built receipt encoding: a list of three scalars followed by an empty list.
    final SyncTransactionReceipt receipt =
        new SyncTransactionReceipt(
            RLP.encode(
                out -> {
                  out.startList();
                  out.writeIntScalar(2);
                  out.writeIntScalar(1);
                  out.writeLongScalar(21_000);
                  out.writeEmptyList();
                  out.endList();
                }));
    // The same encoder goes into the task, so the task recomputes the root from the same
    // encodeForRootCalculation output that produced the expected root here.
    final SyncTransactionReceiptEncoder encoder =
        new SyncTransactionReceiptEncoder(new SimpleNoCopyRlpEncoder());
    final Hash root =
        BodyValidation.receiptsRoot(List.of(encoder.encodeForRootCalculation(receipt)));

    assertThat(validateReceipts(root, receipt, encoder))
        .isEqualTo(PeerTaskValidationResponse.RESULTS_VALID_AND_GOOD);
    assertThat(validateReceipts(Hash.EMPTY_TRIE_HASH, receipt, encoder))
        .isEqualTo(PeerTaskValidationResponse.RESULTS_DO_NOT_MATCH_QUERY);
  }

  private static PeerTaskValidationResponse validateReceipts(
      final Hash receiptsRoot,
      final SyncTransactionReceipt receipt,
      final SyncTransactionReceiptEncoder encoder)
      throws Exception {
    // Only the header's receipts root differs between the two calls. The block is built with a
    // null body.
    final SyncBlock block =
        new SyncBlock(header(1, Hash.ZERO, Hash.EMPTY_TRIE_HASH, receiptsRoot), null);
    final GetSyncReceiptsFromPeerTask task =
        new GetSyncReceiptsFromPeerTask(
            new GetSyncReceiptsFromPeerTask.Request(List.of(block), List.of()), SCHEDULE, encoder);
    // The one-receipt list is decoded as an ETH71 peer's reply.
    return task.validateResult(
        task.processResponse(
            ReceiptsMessage.create(List.of(List.of(receipt)), false), Set.of(EthProtocol.ETH71)));
  }
}
