package org.hyperledger.besu.ethereum.eth;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.RawMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;
import org.hyperledger.besu.ethereum.rlp.BytesValueRLPOutput;
import org.hyperledger.besu.ethereum.rlp.RLP;
import org.hyperledger.besu.ethereum.rlp.RLPInput;

/**
 * The eth protocol: its versions, message codes and request ids. A request or response goes on
 * the wire as {@code [requestId, message]}; responses reach their readers without the id.
 */
public final class EthProtocol implements SubProtocol {

  /** The protocol name. */
  public static final String NAME = "eth";

  /** eth/68. */
  public static final Capability ETH68 = new Capability(NAME, 68);

  /** eth/71, which adds block access lists. */
  public static final Capability ETH71 = new Capability(NAME, 71);

  /** The versions this node offers. */
  public static final List<Capability> SUPPORTED = List.of(ETH68, ETH71);

  /** Status, exchanged once when a connection opens. */
  public static final int STATUS = 0x00;

  /** Announces new block hashes with their numbers. */
  public static final int NEW_BLOCK_HASHES = 0x01;

  /** Gossips transactions. */
  public static final int TRANSACTIONS = 0x02;

  /** Asks for block headers. */
  public static final int GET_BLOCK_HEADERS = 0x03;

  /** Block headers. */
  public static final int BLOCK_HEADERS = 0x04;

  /** Asks for block bodies. */
  public static final int GET_BLOCK_BODIES = 0x05;

  /** Block bodies. */
  public static final int BLOCK_BODIES = 0x06;

  /** Asks for receipts. */
  public static final int GET_RECEIPTS = 0x0f;

  /** Receipts. */
  public static final int RECEIPTS = 0x10;

  /** Asks for block access lists (eth/71). */
  public static final int GET_BLOCK_ACCESS_LISTS = 0x12;

  /** Block access lists (eth/71). */
  public static final int BLOCK_ACCESS_LISTS = 0x13;

  private static final EthProtocol INSTANCE = new EthProtocol();

  private EthProtocol() {}

  /**
   * The protocol.
   *
   * @return the single instance
   */
  public static EthProtocol get() {
    return INSTANCE;
  }

  /**
   * Whether a capability is an eth version that carries block access lists.
   *
   * @param capability the capability
   * @return true for eth/71 and later
   */
  public static boolean isEth71Compatible(final Capability capability) {
    return NAME.equals(capability.name()) && capability.version() >= ETH71.version();
  }

  /**
   * Whether a message code is the answer to a request.
   *
   * @param code the message code
   * @return true for a response
   */
  public static boolean isResponse(final int code) {
    return code == BLOCK_HEADERS
        || code == BLOCK_BODIES
        || code == RECEIPTS
        || code == BLOCK_ACCESS_LISTS;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public MessageData wrapRequest(final MessageData request, final long requestId) {
    final BytesValueRLPOutput out = new BytesValueRLPOutput();
    out.startList();
    out.writeLongScalar(requestId);
    out.writeRaw(request.getData());
    out.endList();
    return new RawMessage(request.getCode(), out.encoded());
  }

  @Override
  public long requestIdOf(final MessageData response) {
    final RLPInput in = RLP.input(response.getData());
    in.enterList();
    return in.readLongScalar();
  }

  @Override
  public MessageData unwrapResponse(final MessageData response) {
    final RLPInput in = RLP.input(response.getData());
    in.enterList();
    in.skipNext();
    final Bytes message = in.readAsRlp().raw();
    in.leaveList();
    return new RawMessage(response.getCode(), message);
  }
}
