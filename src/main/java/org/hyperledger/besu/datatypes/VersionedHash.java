package org.hyperledger.besu.datatypes;

import org.apache.tuweni.bytes.Bytes32;

/**
 * The versioned hash of a blob commitment, as listed in a blob transaction.
 *
 * @param bytes the 32 bytes, the first being the version
 */
public record VersionedHash(Bytes32 bytes) {}
