package org.hyperledger.besu.config;

import java.util.Map;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Wei;

/**
 * An account allocated by the genesis file.
 *
 * @param address the address
 * @param nonce the nonce, 0 if not given
 * @param balance the balance, zero if not given
 * @param code the code, empty if not given
 * @param storage the storage slots and their values, as given (zero values included)
 */
public record GenesisAccount(
    Address address, long nonce, Wei balance, Bytes code, Map<UInt256, UInt256> storage) {}
