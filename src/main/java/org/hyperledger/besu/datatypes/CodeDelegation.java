package org.hyperledger.besu.datatypes;

import java.math.BigInteger;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.hyperledger.besu.ethereum.core.Secp256k1;
import org.hyperledger.besu.ethereum.rlp.RLP;

/**
 * One EIP-7702 authorization: the signer allows its account to delegate to {@code address}. Build
 * it with {@link #of} (or {@link #sign}), which recovers the authorizer from the signature.
 *
 * @param chainId the chain the authorization is valid on, zero for any chain
 * @param address the address the code is delegated to
 * @param nonce the signer's nonce the authorization is valid for (a u64; above Long.MAX_VALUE it
 *     reads as negative)
 * @param yParity the signature's y parity
 * @param r the signature's r
 * @param s the signature's s
 * @param authorizer the signer; empty if the signature is invalid
 */
public record CodeDelegation(
    BigInteger chainId,
    Address address,
    long nonce,
    byte yParity,
    BigInteger r,
    BigInteger s,
    Optional<Address> authorizer) {

  /**
   * Creates an authorization, recovering its signer from the signature over keccak(0x05 ||
   * rlp([chain_id, address, nonce])).
   *
   * @param chainId the chain id
   * @param address the delegation target
   * @param nonce the signer's nonce, as an unsigned 64-bit value
   * @param yParity the signature's y parity
   * @param r the signature's r
   * @param s the signature's s
   * @return the authorization, its authorizer empty if the signature is invalid (s in the upper
   *     half included)
   */
  public static CodeDelegation of(
      final BigInteger chainId,
      final Address address,
      final long nonce,
      final byte yParity,
      final BigInteger r,
      final BigInteger s) {
    final Optional<Address> authorizer =
        Secp256k1.recover(
            signingHash(chainId, address, nonce), new Secp256k1.Signature(r, s, yParity));
    return new CodeDelegation(chainId, address, nonce, yParity, r, s, authorizer);
  }

  /**
   * Creates an authorization signed with the given private key.
   *
   * @param chainId the chain id, zero for any chain
   * @param address the delegation target
   * @param nonce the signer's nonce
   * @param privateKey the signer's key
   * @return the signed authorization
   */
  public static CodeDelegation sign(
      final BigInteger chainId,
      final Address address,
      final long nonce,
      final BigInteger privateKey) {
    final Secp256k1.Signature signature =
        Secp256k1.sign(signingHash(chainId, address, nonce), privateKey);
    return of(chainId, address, nonce, (byte) signature.recId(), signature.r(), signature.s());
  }

  private static Bytes32 signingHash(
      final BigInteger chainId, final Address address, final long nonce) {
    final Bytes tuple =
        RLP.encode(
            out -> {
              out.startList();
              out.writeBigIntegerScalar(chainId);
              out.writeBytes(address.getBytes());
              // minimalBytes reads a negative long as unsigned, i.e. a u64 above Long.MAX_VALUE
              out.writeBytes(Bytes.minimalBytes(nonce));
              out.endList();
            });
    return Hash.hash(Bytes.concatenate(Bytes.of(0x05), tuple)).getBytes();
  }
}
