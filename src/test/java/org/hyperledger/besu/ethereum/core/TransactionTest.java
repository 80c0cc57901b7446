/*
 * Tests signing, encoding and sender recovery for transactions. A fixed legacy vector is decoded,
 * and it is re-signed from its fields to the same bytes. Typed transactions, both fee-market and
 * code-delegation, go through the bare encoding and through an RLP list as on the wire, and must
 * keep their bytes, hash, sender and chain id. Altered signatures must recover another address or
 * none.
 */
package org.hyperledger.besu.ethereum.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.bytes.MutableBytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.CodeDelegation;
import org.hyperledger.besu.datatypes.TransactionType;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.junit.jupiter.api.Test;

class TransactionTest {

  /**
   * The key is 32 bytes, each 0x46.
   */
  private static final BigInteger KEY = new BigInteger("46".repeat(32), 16);
  private static final BigInteger AUTHORITY_KEY = BigInteger.valueOf(0xa11ce);
  private static final Address TARGET = Address.fromHexString("0x" + "35".repeat(20));
  /**
   * The typed transactions use chain 7, which differs from the chain 1 of the legacy vector.
   */
  private static final BigInteger CHAIN = BigInteger.valueOf(7);

  /** The EIP-155 example: chain 1, signed with the key 0x4646...46. */
  private static final Bytes EIP155_TX =
      Bytes.fromHexString(
          "0xf86c098504a817c800825208943535353535353535353535353535353535353535880de0b6b3a764000080"
              + "25a028ef61340bd939bc2195fe537567866003e1a15d3c71ff63e1590620aa636276a067cbe9d8997f"
              + "761aecb703304b3800ccf555c9f3dc64214b297fb1966a3b6d83");

  /**
   * Every typed transaction here uses nonce 3, gas 50,000, value 9 and data 0x0102, so only the
   * type and the delegation list vary.
   */
  private static Transaction sign(final TransactionType type, final List<CodeDelegation> list) {
    return Transaction.sign(
        type, CHAIN, 3, Wei.of(2), Wei.of(100), 50_000, Optional.of(TARGET), Wei.of(9),
        Bytes.of(1, 2), list, KEY);
  }

  /**
   * The transaction is written as an element of a list and read back, which exercises the
   * list-element form and not the bare readFrom(Bytes) used elsewhere.
   */
  private static Transaction wireRoundTrip(final Transaction tx) {
    final RLPInput in =
        RLP.input(RLP.encode(out -> out.writeList(List.of(tx), Transaction::writeTo)));
    return in.readList(Transaction::readFrom).getFirst();
  }

  @Test
  void legacyEip155VectorYieldsChainIdAndSender() {
    final Transaction tx = Transaction.readFrom(EIP155_TX);
    assertThat(tx.getChainIdentifier()).isEqualTo(new ChainId(BigInteger.ONE));
    assertThat(tx.getSender())
        .isEqualTo(Address.fromHexString("0x9d8a62f656a8d1615c1294fd71e9cfb3e4855a4f"))
        .isEqualTo(Secp256k1.address(KEY));
    // The fields are nonce 9, a gas price of 20,000,000,000, gas 21,000 and a value of 10^18.
    // Byte-equal output shows the signature from this key is the same each time.
    final Transaction resigned =
        Transaction.sign(
            TransactionType.FRONTIER, BigInteger.ONE, 9, Wei.ZERO, Wei.of(20_000_000_000L), 21_000,
            Optional.of(TARGET), Wei.of(BigInteger.TEN.pow(18)), Bytes.EMPTY, List.of(), KEY);
    assertThat(resigned.encoded()).isEqualTo(EIP155_TX);
    assertThat(wireRoundTrip(tx).encoded()).isEqualTo(EIP155_TX);
  }

  @Test
  void typedTransactionsRoundTripAndRecoverSenderAndAuthorizer() {
    // The authorization is signed for chain 7, TARGET and nonce 5 with a key other than the
    // sender's.
    final CodeDelegation delegation = CodeDelegation.sign(CHAIN, TARGET, 5, AUTHORITY_KEY);
    for (final Transaction tx :
        List.of(sign(TransactionType.EIP1559, List.of()),
            sign(TransactionType.DELEGATE_CODE, List.of(delegation)))) {
      final Transaction read = wireRoundTrip(tx);
      assertThat(read.encoded()).isEqualTo(tx.encoded());
      assertThat(read.getHash()).isEqualTo(tx.getHash());
      assertThat(read.getSender()).isEqualTo(Secp256k1.address(KEY));
      assertThat(read.getChainIdentifier()).isEqualTo(new ChainId(CHAIN));
      // Decoding the bare encoding must give an object equal to the original, not just equal
      // bytes.
      assertThat(Transaction.readFrom(tx.encoded())).isEqualTo(tx);
    }
    final CodeDelegation read =
        wireRoundTrip(sign(TransactionType.DELEGATE_CODE, List.of(delegation)))
            .getCodeDelegationList().orElseThrow().getFirst();
    assertThat(read).isEqualTo(delegation);
    // The authorizer is recovered from the delegation's own signature, separately from the
    // transaction sender.
    assertThat(read.authorizer()).contains(Secp256k1.address(AUTHORITY_KEY));
  }

  @Test
  void tamperedSignaturesRecoverAnotherSignerOrNone() {
    final Bytes encoded = sign(TransactionType.EIP1559, List.of()).encoded();
    final MutableBytes tampered = encoded.mutableCopy();
    // Counting from the end, s takes the last 33 bytes and r the 33 before those, so r's value
    // spans size-65 to size-34. size-40 falls inside r.
    final int inR = encoded.size() - 40; // r and s are the last two 33-byte items
    tampered.set(inR, (byte) (encoded.get(inR) ^ 1));
    Optional<Address> sender;
    // A flipped bit may make decoding fail or produce a different signer. Both cases count as not
    // recovering the original sender.
    try {
      sender = Optional.of(Transaction.readFrom(tampered).getSender());
    } catch (final RLPException e) {
      sender = Optional.empty();
    }
    assertThat(sender).isNotEqualTo(Optional.of(Secp256k1.address(KEY)));

    final CodeDelegation d = CodeDelegation.sign(CHAIN, TARGET, 5, AUTHORITY_KEY);
    // The parity is 0 or 1, so 1 minus it gives the other value.
    final byte flipped = (byte) (1 - d.yParity());
    assertThat(CodeDelegation.of(CHAIN, TARGET, 5, flipped, d.r(), d.s()).authorizer())
        .isNotEqualTo(d.authorizer());
    // the same key signs (r, n - s) with the other parity, but s in the upper half is refused
    final BigInteger n =
        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);
    // An authorization whose s lies in the upper half yields no authorizer at all, not a different
    // one.
    assertThat(CodeDelegation.of(CHAIN, TARGET, 5, flipped, d.r(), n.subtract(d.s())).authorizer())
        .isEmpty();
  }
}
