package org.hyperledger.besu.ethereum.p2p.rlpx.wire;

/** A sub-protocol run over a peer connection, with the way it carries request ids. */
public interface SubProtocol {

  /**
   * The protocol name, as capabilities name it.
   *
   * @return the name
   */
  String getName();

  /**
   * The message sent on the wire for a request with the given id.
   *
   * @param request the request as built, without an id
   * @param requestId the request id
   * @return the wire message
   */
  MessageData wrapRequest(MessageData request, long requestId);

  /**
   * The request id an incoming response answers.
   *
   * @param response the response as received
   * @return the id
   * @throws org.hyperledger.besu.ethereum.rlp.RLPException if the response carries no valid id
   */
  long requestIdOf(MessageData response);

  /**
   * The response in the form its readers expect.
   *
   * @param response the response as received
   * @return the message handed to the requester
   */
  MessageData unwrapResponse(MessageData response);
}
