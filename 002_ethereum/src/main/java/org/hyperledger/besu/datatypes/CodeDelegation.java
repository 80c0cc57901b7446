package org.hyperledger.besu.datatypes;

import java.math.BigInteger;
import java.util.Optional;

/**
 * One EIP-7702 authorization: the signer allows its account to delegate to {@code address}.
 *
 * @param chainId the chain the authorization is valid on, zero for any chain
 * @param address the address the code is delegated to
 * @param nonce the signer's nonce the authorization is valid for (a u64; above Long.MAX_VALUE it
 *     reads as negative)
 * @param yParity the signature's y parity
 * @param r the signature's r
 * @param s the signature's s
 * @param authorizer the signer, as supplied by whoever built this value; empty if unknown or the
 *     signature is invalid
 */
public record CodeDelegation(
    BigInteger chainId,
    Address address,
    long nonce,
    byte yParity,
    BigInteger r,
    BigInteger s,
    Optional<Address> authorizer) {}
