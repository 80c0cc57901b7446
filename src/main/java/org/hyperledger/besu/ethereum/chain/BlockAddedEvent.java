package org.hyperledger.besu.ethereum.chain;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.core.BlockHeader;

/**
 * A block appended at the chain head.
 *
 * @param header the block's header, now the chain head
 * @param transactions the block's transactions, each encoded as the transactions trie holds it (a
 *     typed one as type || payload, a legacy one as its RLP list), so keccak-256 of each is its
 *     transaction hash
 */
public record BlockAddedEvent(BlockHeader header, List<Bytes> transactions) {}
