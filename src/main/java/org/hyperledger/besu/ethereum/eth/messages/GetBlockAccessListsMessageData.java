package org.hyperledger.besu.ethereum.eth.messages;

import java.math.BigInteger;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.rlp.RLP;

/**
 * The payload of the snap/2 block access lists request: {@code [requestId, [blockHash, ...],
 * bytes]}.
 */
public final class GetBlockAccessListsMessageData {

  private GetBlockAccessListsMessageData() {}

  /**
   * The snap/2 request without its request id.
   *
   * @param blockHashes the blocks' hashes
   * @param responseBytes the answer's soft size limit
   * @return the payload {@code [[blockHash, ...], bytes]}
   */
  public static Bytes encodeSnapRequest(
      final List<Hash> blockHashes, final BigInteger responseBytes) {
    return RLP.encode(
        out -> {
          out.startList();
          EthMessages.writeHashes(out, blockHashes);
          out.writeBigIntegerScalar(responseBytes);
          out.endList();
        });
  }
}
