package org.hyperledger.besu.datatypes;

import java.util.List;

import org.apache.tuweni.bytes.Bytes32;

/**
 * One entry of a transaction's access list.
 *
 * @param address the accessed account
 * @param storageKeys the accessed storage slots of that account
 */
public record AccessListEntry(Address address, List<Bytes32> storageKeys) {}
