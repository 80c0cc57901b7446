package org.hyperledger.besu.ethereum.core;

import java.math.BigInteger;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.Bytes32;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;

/**
 * ECDSA on the secp256k1 curve as Ethereum uses it: deterministic signing, recovery of the signer's
 * address, and signatures with s in the upper half of the order refused.
 */
public final class Secp256k1 {

  private static final X9ECParameters PARAMS = CustomNamedCurves.getByName("secp256k1");
  private static final ECDomainParameters CURVE =
      new ECDomainParameters(PARAMS.getCurve(), PARAMS.getG(), PARAMS.getN(), PARAMS.getH());
  private static final BigInteger HALF_N = CURVE.getN().shiftRight(1);

  private Secp256k1() {}

  /**
   * A signature.
   *
   * @param r the signature's r
   * @param s the signature's s
   * @param recId the recovery id, the parity of the y of the point r is the x of (0 or 1)
   */
  public record Signature(BigInteger r, BigInteger s, int recId) {}

  /**
   * Signs a message hash with a private key (RFC 6979 nonce, low s).
   *
   * @param messageHash the 32-byte hash
   * @param privateKey the key, in 1..n-1
   * @return the signature
   */
  public static Signature sign(final Bytes32 messageHash, final BigInteger privateKey) {
    final ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
    signer.init(true, new ECPrivateKeyParameters(privateKey, CURVE));
    final BigInteger[] rs = signer.generateSignature(messageHash.toArrayUnsafe());
    final BigInteger s = rs[1].compareTo(HALF_N) > 0 ? CURVE.getN().subtract(rs[1]) : rs[1];
    final Optional<Address> expected = Optional.of(address(privateKey));
    for (int recId = 0; recId < 2; recId++) {
      final Signature signature = new Signature(rs[0], s, recId);
      if (recover(messageHash, signature).equals(expected)) {
        return signature;
      }
    }
    // Only when the point r stands for has x >= n, which has a probability of about 2^-128.
    throw new IllegalStateException("No recovery id 0 or 1 matches the key");
  }

  /**
   * Recovers the address of the signer of a message hash.
   *
   * @param messageHash the 32-byte hash that was signed
   * @param signature the signature
   * @return the signer, empty if r or s is out of range, s is in the upper half, the recovery id is
   *     not 0 or 1, or no key matches
   */
  public static Optional<Address> recover(final Bytes32 messageHash, final Signature signature) {
    final BigInteger n = CURVE.getN();
    final BigInteger r = signature.r();
    final BigInteger s = signature.s();
    if (r.signum() <= 0
        || r.compareTo(n) >= 0
        || s.signum() <= 0
        || s.compareTo(HALF_N) > 0
        || (signature.recId() & ~1) != 0) {
      return Optional.empty();
    }
    final ECPoint rPoint;
    try {
      final Bytes x = Bytes.wrap(BigIntegers.asUnsignedByteArray(32, r));
      final Bytes compressed = Bytes.concatenate(Bytes.of(2 + signature.recId()), x);
      rPoint = CURVE.getCurve().decodePoint(compressed.toArrayUnsafe());
    } catch (final IllegalArgumentException notOnCurve) {
      return Optional.empty();
    }
    // Q = r^-1 (s R - e G)
    final BigInteger rInverse = r.modInverse(n);
    final BigInteger e = new BigInteger(1, messageHash.toArrayUnsafe());
    final ECPoint q =
        ECAlgorithms.sumOfTwoMultiplies(
            CURVE.getG(),
            e.negate().multiply(rInverse).mod(n),
            rPoint,
            s.multiply(rInverse).mod(n));
    return q.isInfinity() ? Optional.empty() : Optional.of(address(q));
  }

  /**
   * The address of the account a private key controls.
   *
   * @param privateKey the key
   * @return its address
   */
  public static Address address(final BigInteger privateKey) {
    return address(CURVE.getG().multiply(privateKey));
  }

  /** The last 20 bytes of the keccak of the uncompressed public key without its 0x04 prefix. */
  private static Address address(final ECPoint publicKey) {
    final Bytes uncompressed = Bytes.wrap(publicKey.normalize().getEncoded(false));
    return Address.wrap(Hash.hash(uncompressed.slice(1)).getBytes().slice(12));
  }
}
