package org.hyperledger.besu.ethereum.eth.sync.snap2.state;

import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.core.BlockHeader;

/** A sync pivot: a fixed target block and its state root. */
public record Pivot(int epoch, BlockHeader header) {

  /** The pivot's state root, the root trie requests pin to. */
  Bytes32 root() {
    return header.getStateRoot().getBytes();
  }
}
