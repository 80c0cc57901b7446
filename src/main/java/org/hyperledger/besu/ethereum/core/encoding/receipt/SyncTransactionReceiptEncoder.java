package org.hyperledger.besu.ethereum.core.encoding.receipt;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.SyncTransactionReceipt;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.rlp.SimpleNoCopyRlpEncoder;

/**
 * Turns a downloaded receipt {@code [type, status, cumulative-gas, logs]} into its encoding in the
 * receipts trie: {@code [status, cumulative-gas, bloom, logs]}, preceded by the type byte for a
 * typed transaction. The logs bloom is computed from the logs.
 */
public final class SyncTransactionReceiptEncoder {

  private static final int BLOOM_BYTES = 256;

  private final SimpleNoCopyRlpEncoder encoder;

  public SyncTransactionReceiptEncoder(final SimpleNoCopyRlpEncoder encoder) {
    this.encoder = encoder;
  }

  /**
   * Encodes a receipt as the receipts trie holds it.
   *
   * @param receipt the downloaded receipt
   * @return its trie value
   */
  public Bytes encodeForRootCalculation(final SyncTransactionReceipt receipt) {
    final RLPInput in = RLP.input(receipt.getRlpBytes());
    in.enterList();
    final int type = in.readIntScalar();
    final Bytes status = in.readAsRlp().raw();
    final Bytes cumulativeGas = in.readAsRlp().raw();
    final RLPInput logs = in.readAsRlp();
    in.leaveList();
    final Bytes encoded =
        encoder.encodeList(
            List.of(status, cumulativeGas, RLP.encodeOne(bloom(logs)), logs.raw()));
    return type == 0 ? encoded : Bytes.wrap(Bytes.of(type), encoded);
  }

  /** The 2048-bit bloom of the log addresses and topics. */
  private static Bytes bloom(final RLPInput logs) {
    final byte[] bloom = new byte[BLOOM_BYTES];
    logs.enterList();
    while (!logs.isEndOfCurrentList()) {
      logs.enterList();
      addToBloom(bloom, logs.readBytes());
      logs.enterList();
      while (!logs.isEndOfCurrentList()) {
        addToBloom(bloom, logs.readBytes());
      }
      logs.leaveList();
      logs.skipNext();
      logs.leaveList();
    }
    logs.leaveList();
    return Bytes.wrap(bloom);
  }

  /** Sets three bits, each from 11 bits of a byte pair of the value's hash. */
  private static void addToBloom(final byte[] bloom, final Bytes value) {
    final Bytes hash = Hash.hash(value).getBytes();
    for (int i = 0; i < 6; i += 2) {
      final int bit = ((hash.get(i) & 0xff) << 8 | (hash.get(i + 1) & 0xff)) & 0x7ff;
      bloom[BLOOM_BYTES - 1 - bit / 8] |= (byte) (1 << (bit % 8));
    }
  }
}
