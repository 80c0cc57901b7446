package org.hyperledger.besu.ethereum.core;

import org.apache.tuweni.bytes.Bytes;

/**
 * The block access list of a block as downloaded during sync, kept as its raw RLP for storage.
 *
 * @param rlp the RLP encoding of the list
 */
public record SyncBlockAccessList(Bytes rlp) {}
