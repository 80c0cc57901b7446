package org.hyperledger.besu.ethereum.eth.sync.snap2.chain;

import java.util.Optional;

import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;

/** What the chain layer needs to know about the current chain head. */
public interface ChainHeadSource {

  /** The block the chain has moved to, if anyone said so yet. */
  Optional<Hash> headHash();

  /** The header of a block the node has already been told about. */
  default Optional<BlockHeader> knownHeader(final Hash hash) {
    // Without a cache no header is known, so callers go to peers.
    return Optional.empty();
  }
}
