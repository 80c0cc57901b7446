package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.core.BlockHeader;

/** A sync pivot: a fixed target block and its state root. */
public record Pivot(int epoch, BlockHeader header) {

  /** The pivot's state root, the root trie requests pin to. */
  Bytes32 root() {
    // Re-typed as Bytes32, the type the snap messages and range proofs take.
    return Bytes32.wrap(header.getStateRoot().getBytes());
  }
}
