package org.hyperledger.besu.ethereum.eth.messages;

import java.math.BigInteger;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.rlp.BytesValueRLPOutput;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;

/**
 * The eth status: {@code [version, networkId, totalDifficulty, bestHash, genesisHash, ...]}. This
 * node sends no fork id and ignores any field after the genesis hash.
 */
public final class StatusMessage extends AbstractMessageData {

  private final BigInteger networkId;
  private final Hash bestHash;
  private final Hash genesisHash;

  private StatusMessage(
      final Bytes data,
      final BigInteger networkId,
      final Hash bestHash,
      final Hash genesisHash) {
    super(data);
    this.networkId = networkId;
    this.bestHash = bestHash;
    this.genesisHash = genesisHash;
  }

  /**
   * Builds a status.
   *
   * @param protocolVersion the agreed eth version
   * @param networkId the network id
   * @param totalDifficulty the total difficulty of the best block
   * @param bestHash the hash of the best block
   * @param genesisHash the hash of the genesis block
   * @return the message
   */
  public static StatusMessage create(
      final int protocolVersion,
      final BigInteger networkId,
      final Difficulty totalDifficulty,
      final Hash bestHash,
      final Hash genesisHash) {
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeIntScalar(protocolVersion);
    out.writeBigIntegerScalar(networkId);
    out.writeUInt256Scalar(totalDifficulty.toUInt256());
    out.writeBytes(bestHash.getBytes());
    out.writeBytes(genesisHash.getBytes());
    out.endList();
    return new StatusMessage(out.encoded(), networkId, bestHash, genesisHash);
  }

  /**
   * Decodes a received status.
   *
   * @param message a message with the status code
   * @return the status
   * @throws IllegalArgumentException if the code is not the status code
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the payload is malformed
   */
  public static StatusMessage readFrom(final MessageData message) {
    if (message.getCode() != EthProtocol.STATUS) {
      throw new IllegalArgumentException("Message code " + message.getCode() + " is no status");
    }
    final RLPInput in = RLP.input(message.getData());
    in.enterList();
    in.readIntScalar(); // the version, agreed with the connection
    final BigInteger networkId = in.readBigIntegerScalar();
    in.readUInt256Scalar(); // the total difficulty, unused
    final Hash bestHash = Hash.wrap(in.readBytes32());
    final Hash genesisHash = Hash.wrap(in.readBytes32());
    while (!in.isEndOfCurrentList()) {
      in.skipNext();
    }
    in.leaveList();
    return new StatusMessage(message.getData(), networkId, bestHash, genesisHash);
  }

  @Override
  public int getCode() {
    return EthProtocol.STATUS;
  }

  /**
   * The sender's network id.
   *
   * @return the network id
   */
  public BigInteger networkId() {
    return networkId;
  }

  /**
   * The hash of the sender's best block.
   *
   * @return the hash
   */
  public Hash bestHash() {
    return bestHash;
  }

  /**
   * The hash of the sender's genesis block.
   *
   * @return the hash
   */
  public Hash genesisHash() {
    return genesisHash;
  }
}
