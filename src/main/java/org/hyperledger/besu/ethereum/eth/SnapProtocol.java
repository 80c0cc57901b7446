package org.hyperledger.besu.ethereum.eth;

import java.util.Set;

import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.SubProtocol;

/**
 * The snap protocol: its message codes and request ids. Every message is {@code [requestId,
 * field...]}; responses reach their readers with the id still in front.
 */
public final class SnapProtocol implements SubProtocol {

  /** The protocol name. */
  public static final String NAME = "snap";

  /** Asks for a range of accounts. */
  public static final int GET_ACCOUNT_RANGE = 0x00;

  /** A range of accounts with its proof. */
  public static final int ACCOUNT_RANGE = 0x01;

  /** Asks for storage ranges. */
  public static final int GET_STORAGE_RANGES = 0x02;

  /** Storage ranges with their proof. */
  public static final int STORAGE_RANGES = 0x03;

  /** Asks for contract codes. */
  public static final int GET_BYTECODES = 0x04;

  /** Contract codes. */
  public static final int BYTECODES = 0x05;

  /** Asks for block access lists (snap/2). */
  public static final int GET_BLOCK_ACCESS_LISTS = 0x08;

  private static final SnapProtocol INSTANCE = new SnapProtocol();

  private SnapProtocol() {}

  /**
   * The protocol.
   *
   * @return the single instance
   */
  public static SnapProtocol get() {
    return INSTANCE;
  }

  /**
   * Whether a peer agreed on any snap version.
   *
   * @param capabilities the peer's agreed capabilities
   * @return true if one of them is snap
   */
  public static boolean isAgreed(final Set<Capability> capabilities) {
    return capabilities.stream().anyMatch(capability -> NAME.equals(capability.name()));
  }

  /**
   * Whether a message code is the answer to a request: responses have odd codes.
   *
   * @param code the message code
   * @return true for a response
   */
  public static boolean isResponse(final int code) {
    return code % 2 == 1;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public MessageData wrapRequest(final MessageData request, final long requestId) {
    return AbstractSnapMessageData.withRequestId(request, requestId);
  }

  @Override
  public long requestIdOf(final MessageData response) {
    return AbstractSnapMessageData.requestId(response);
  }

  @Override
  public MessageData unwrapResponse(final MessageData response) {
    return response;
  }
}
