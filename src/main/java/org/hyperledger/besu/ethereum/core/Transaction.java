package org.hyperledger.besu.ethereum.core;

import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.CodeDelegation;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.TransactionType;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPException;
import org.hyperledger.besu.ethereum.rlp.RLPInput;
import org.hyperledger.besu.ethereum.rlp.RLPOutput;

/**
 * A signed transaction of one of the types the pool takes: legacy (with or without the EIP-155
 * chain id), EIP-1559 (type 2) and set-code (type 4, EIP-7702). The sender is recovered when the
 * transaction is built.
 */
public final class Transaction {

  private static final BigInteger EIP155_V_BASE = BigInteger.valueOf(35);
  private static final BigInteger LEGACY_V_BASE = BigInteger.valueOf(27);

  /**
   * The fields covered by the signature. A legacy transaction has no access list (kept as the
   * empty list), and its gas price stands in both fee fields.
   */
  private record Fields(
      TransactionType type,
      Optional<BigInteger> chainId,
      long nonce,
      Wei maxPriorityFeePerGas,
      Wei maxFeePerGas,
      long gasLimit,
      Optional<Address> to,
      Wei value,
      Bytes payload,
      Bytes accessList,
      Optional<List<CodeDelegation>> codeDelegationList) {

    /** The opaque encoding with the given signature, or the signing payload without one. */
    Bytes encode(final Optional<Secp256k1.Signature> signature) {
      final boolean typed = type != TransactionType.FRONTIER;
      final Bytes list =
          RLP.encode(
              out -> {
                out.startList();
                if (typed) {
                  out.writeBigIntegerScalar(chainId.orElseThrow());
                }
                out.writeLongScalar(nonce);
                if (typed) {
                  out.writeUInt256Scalar(maxPriorityFeePerGas.toUInt256());
                }
                out.writeUInt256Scalar(maxFeePerGas.toUInt256());
                out.writeLongScalar(gasLimit);
                out.writeBytes(to.map(Address::getBytes).orElse(Bytes.EMPTY));
                out.writeUInt256Scalar(value.toUInt256());
                out.writeBytes(payload);
                if (typed) {
                  out.writeRaw(accessList);
                }
                codeDelegationList.ifPresent(
                    delegations -> out.writeList(delegations, Transaction::writeCodeDelegation));
                if (signature.isPresent()) {
                  final Secp256k1.Signature sig = signature.get();
                  final BigInteger recId = BigInteger.valueOf(sig.recId());
                  out.writeBigIntegerScalar(
                      typed
                          ? recId
                          : chainId
                              .map(id -> id.shiftLeft(1).add(EIP155_V_BASE))
                              .orElse(LEGACY_V_BASE)
                              .add(recId));
                  out.writeBigIntegerScalar(sig.r());
                  out.writeBigIntegerScalar(sig.s());
                } else if (!typed && chainId.isPresent()) {
                  out.writeBigIntegerScalar(chainId.get());
                  out.writeNull();
                  out.writeNull();
                }
                out.endList();
              });
      return typed ? Bytes.concatenate(Bytes.of(typeByte(type)), list) : list;
    }
  }

  private final Fields fields;
  private final Bytes encoded;
  private final Hash hash;
  private final Address sender;

  private Transaction(final Fields fields, final Secp256k1.Signature signature) {
    this.fields = fields;
    this.encoded = fields.encode(Optional.of(signature));
    this.hash = Hash.hash(encoded);
    this.sender =
        Secp256k1.recover(Hash.hash(fields.encode(Optional.empty())).getBytes(), signature)
            .orElseThrow(() -> new IllegalArgumentException("The signature recovers no sender"));
  }

  /**
   * Builds and signs a transaction. A legacy one is signed with its EIP-155 chain id and uses
   * {@code maxFeePerGas} as its gas price; typed ones get an empty access list.
   *
   * @param type FRONTIER, EIP1559 or DELEGATE_CODE
   * @param chainId the chain id
   * @param nonce the sender's nonce
   * @param maxPriorityFeePerGas the tip cap (ignored for legacy)
   * @param maxFeePerGas the fee cap, or the legacy gas price
   * @param gasLimit the gas limit
   * @param to the recipient, empty for a contract creation (not allowed for set-code)
   * @param value the value sent
   * @param payload the call data or init code
   * @param codeDelegations the authorizations of a set-code transaction, ignored for other types
   * @param privateKey the sender's key
   * @return the signed transaction
   */
  public static Transaction sign(
      final TransactionType type,
      final BigInteger chainId,
      final long nonce,
      final Wei maxPriorityFeePerGas,
      final Wei maxFeePerGas,
      final long gasLimit,
      final Optional<Address> to,
      final Wei value,
      final Bytes payload,
      final List<CodeDelegation> codeDelegations,
      final BigInteger privateKey) {
    if (type == TransactionType.DELEGATE_CODE && to.isEmpty()) {
      throw new IllegalArgumentException("A set-code transaction needs a recipient");
    }
    final Fields fields =
        new Fields(
            type,
            Optional.of(chainId),
            nonce,
            type == TransactionType.FRONTIER ? maxFeePerGas : maxPriorityFeePerGas,
            maxFeePerGas,
            gasLimit,
            to,
            value,
            payload,
            RLP.EMPTY_LIST,
            type == TransactionType.DELEGATE_CODE
                ? Optional.of(List.copyOf(codeDelegations))
                : Optional.empty());
    final Secp256k1.Signature signature =
        Secp256k1.sign(Hash.hash(fields.encode(Optional.empty())).getBytes(), privateKey);
    return new Transaction(fields, signature);
  }

  /**
   * Reads a transaction as it sits in a Transactions message or a block body: a legacy one is a
   * list, a typed one a byte string holding type || payload.
   *
   * @param input the input, positioned at the transaction
   * @return the transaction
   * @throws RLPException if the encoding is malformed, the type unsupported or the signature
   *     recovers no sender
   */
  public static Transaction readFrom(final RLPInput input) {
    if (input.nextIsList()) {
      return readFrom(input.readAsRlp().raw());
    }
    final Bytes opaque = input.readBytes();
    if (opaque.isEmpty() || (opaque.get(0) & 0xff) >= 0x80) {
      throw new RLPException("A byte string must hold a typed transaction");
    }
    return readFrom(opaque);
  }

  /**
   * Reads a transaction from its opaque encoding: the RLP list of a legacy one, type || payload
   * for a typed one.
   *
   * @param opaque the encoding
   * @return the transaction
   * @throws RLPException if the encoding is malformed, the type unsupported or the signature
   *     recovers no sender
   */
  public static Transaction readFrom(final Bytes opaque) {
    if (opaque.isEmpty()) {
      throw new RLPException("Empty transaction");
    }
    final int first = opaque.get(0) & 0xff;
    final TransactionType type =
        switch (first) {
          case 2 -> TransactionType.EIP1559;
          case 4 -> TransactionType.DELEGATE_CODE;
          default -> {
            if (first < 0xc0) {
              throw new RLPException("Unsupported transaction type " + first);
            }
            yield TransactionType.FRONTIER;
          }
        };
    final boolean typed = type != TransactionType.FRONTIER;
    final RLPInput in = RLP.input(typed ? opaque.slice(1) : opaque);
    try {
      in.enterList();
      final Optional<BigInteger> typedChainId =
          typed ? Optional.of(in.readUInt256Scalar().toBigInteger()) : Optional.empty();
      final long nonce = in.readLongScalar();
      final Wei firstFee = Wei.of(in.readUInt256Scalar());
      final Wei maxFeePerGas = typed ? Wei.of(in.readUInt256Scalar()) : firstFee;
      final long gasLimit = in.readLongScalar();
      final Bytes toBytes = in.readBytes();
      final Optional<Address> to =
          toBytes.isEmpty() ? Optional.empty() : Optional.of(Address.wrap(toBytes));
      final Wei value = Wei.of(in.readUInt256Scalar());
      final Bytes payload = in.readBytes();
      if (typed && !in.nextIsList()) {
        throw new RLPException("The access list must be a list");
      }
      final Bytes accessList = typed ? in.readAsRlp().raw() : RLP.EMPTY_LIST;
      final Optional<List<CodeDelegation>> codeDelegations =
          type == TransactionType.DELEGATE_CODE
              ? Optional.of(List.copyOf(in.readList(Transaction::readCodeDelegation)))
              : Optional.empty();
      final BigInteger v = in.readBigIntegerScalar();
      final BigInteger r = in.readUInt256Scalar().toBigInteger();
      final BigInteger s = in.readUInt256Scalar().toBigInteger();
      in.leaveList();
      if (!in.isDone()) {
        throw new RLPException("Trailing data after the transaction");
      }
      if (type == TransactionType.DELEGATE_CODE && to.isEmpty()) {
        throw new RLPException("A set-code transaction needs a recipient");
      }
      final Optional<BigInteger> chainId;
      final int recId;
      if (typed) {
        chainId = typedChainId;
        recId = v.bitLength() <= 1 ? v.intValue() : -1;
      } else if (v.compareTo(EIP155_V_BASE) >= 0) {
        // v = chain_id * 2 + 35 + recovery id
        chainId = Optional.of(v.subtract(EIP155_V_BASE).shiftRight(1));
        recId = v.subtract(EIP155_V_BASE).testBit(0) ? 1 : 0;
      } else {
        chainId = Optional.empty();
        recId = v.intValue() == 27 || v.intValue() == 28 ? v.intValue() - 27 : -1;
      }
      if (recId < 0) {
        throw new RLPException("Invalid signature v " + v);
      }
      final Fields fields =
          new Fields(
              type,
              chainId,
              nonce,
              firstFee,
              maxFeePerGas,
              gasLimit,
              to,
              value,
              payload,
              accessList,
              codeDelegations);
      return new Transaction(fields, new Secp256k1.Signature(r, s, recId));
    } catch (final IllegalArgumentException e) {
      throw new RLPException("Invalid transaction: " + e.getMessage(), e);
    }
  }

  /**
   * Writes the transaction as it sits in a Transactions message or a block body.
   *
   * @param out the output
   */
  public void writeTo(final RLPOutput out) {
    if (fields.type() == TransactionType.FRONTIER) {
      out.writeRaw(encoded);
    } else {
      out.writeBytes(encoded);
    }
  }

  /**
   * The opaque encoding: the RLP list of a legacy transaction, type || payload for a typed one.
   *
   * @return the encoding
   */
  public Bytes encoded() {
    return encoded;
  }

  /**
   * The transaction hash, keccak of the opaque encoding.
   *
   * @return the hash
   */
  public Hash getHash() {
    return hash;
  }

  /**
   * The sender, recovered from the signature.
   *
   * @return the sender
   */
  public Address getSender() {
    return sender;
  }

  /**
   * The sender's nonce.
   *
   * @return the nonce
   */
  public long getNonce() {
    return fields.nonce();
  }

  /**
   * The transaction type.
   *
   * @return the type
   */
  public TransactionType getType() {
    return fields.type();
  }

  /**
   * The chain the transaction is valid on; zero for a legacy transaction without EIP-155 replay
   * protection, which is valid on any chain.
   *
   * @return the chain id
   */
  public ChainId getChainIdentifier() {
    return new ChainId(fields.chainId().orElse(BigInteger.ZERO));
  }

  /**
   * The authorizations of a set-code transaction, each with its recovered authorizer.
   *
   * @return the list, empty for other types
   */
  public Optional<List<CodeDelegation>> getCodeDelegationList() {
    return fields.codeDelegationList();
  }

  @Override
  public boolean equals(final Object obj) {
    return obj instanceof Transaction other && hash.equals(other.hash);
  }

  @Override
  public int hashCode() {
    return hash.hashCode();
  }

  private static int typeByte(final TransactionType type) {
    return switch (type) {
      case FRONTIER -> 0;
      case EIP1559 -> 2;
      case DELEGATE_CODE -> 4;
    };
  }

  /** Reads one authorization {@code [chain_id, address, nonce, y_parity, r, s]}. */
  private static CodeDelegation readCodeDelegation(final RLPInput in) {
    in.enterList();
    final BigInteger chainId = in.readUInt256Scalar().toBigInteger();
    final Address address = Address.wrap(in.readBytes());
    final BigInteger nonce = in.readBigIntegerScalar();
    final int yParity = in.readIntScalar();
    final BigInteger r = in.readUInt256Scalar().toBigInteger();
    final BigInteger s = in.readUInt256Scalar().toBigInteger();
    in.leaveList();
    if (nonce.bitLength() > 64 || yParity > 0xff) {
      throw new RLPException("Authorization nonce or y parity out of range");
    }
    return CodeDelegation.of(chainId, address, nonce.longValue(), (byte) yParity, r, s);
  }

  private static void writeCodeDelegation(final CodeDelegation delegation, final RLPOutput out) {
    out.startList();
    out.writeBigIntegerScalar(delegation.chainId());
    out.writeBytes(delegation.address().getBytes());
    out.writeBytes(Bytes.minimalBytes(delegation.nonce()));
    out.writeIntScalar(delegation.yParity() & 0xff);
    out.writeBigIntegerScalar(delegation.r());
    out.writeBigIntegerScalar(delegation.s());
    out.endList();
  }
}
