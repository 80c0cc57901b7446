package org.hyperledger.besu.ethereum.p2p.rlpx.wire.messages;

/** The disconnect message of the base protocol; only its reasons are used. */
public final class DisconnectMessage {

  private DisconnectMessage() {}

  /** Why a connection is closed. */
  public enum DisconnectReason {
    /** The peer sent a message that could not be decoded or broke the protocol. */
    BREACH_OF_PROTOCOL_MALFORMED_MESSAGE_RECEIVED,
    /** The peer offers nothing this node uses. */
    USELESS_PEER,
    /** The peer did not answer in time. */
    TIMEOUT,
    /** The peer's status names another network. */
    WRONG_NETWORK,
    /** The peer's status names another genesis block. */
    WRONG_GENESIS
  }
}
