/*
 * Checks how EthPeer pairs requests with responses. Each send goes out wrapped with a request id
 * and returns a stream. A dispatched response reaches the stream whose id it carries: eth
 * responses arrive with the id stripped, snap responses arrive whole, and responses with unknown
 * ids are dropped. outstandingRequests counts the requests still waiting.
 */
package org.hyperledger.besu.ethereum.eth.manager;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocol;
import org.hyperledger.besu.ethereum.eth.SnapProtocolVersion;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.RawMessage;
import org.junit.jupiter.api.Test;

class RequestManagerTest {

  /**
   * The connection agrees both eth68 and snap v2, so the peer can send on both protocols.
   */
  private final FakeConnection connection =
      new FakeConnection(EthProtocol.ETH68, SnapProtocolVersion.V2.getCapability());
  private final EthPeer peer = new EthPeer(connection);

  private static List<MessageData> collect(final RequestManager.ResponseStream stream) {
    final List<MessageData> received = new ArrayList<>();
    stream.then(
        (closed, message, from) -> {
          if (message != null) {
            received.add(message);
          }
        });
    return received;
  }

  @Test
  void ethResponseReachesItsRequestWithoutTheId() throws Exception {
    final Bytes request = Bytes.of(0xc1, 0x07);
    final List<MessageData> first = collect(peer.send(new RawMessage(3, request), "eth"));
    // Sent second, this request takes id 1.
    final List<MessageData> second = collect(peer.send(new RawMessage(3, request), "eth"));
    // the wire form is [id, request]
    assertThat(connection.sent.get(1).getData())
        .isEqualTo(Bytes.concatenate(Bytes.of(0xc3, 0x01), request));

    final Bytes headers = Bytes.of(0xc1, 0x09);
    // The response carries id 1, so it reaches only the second stream, and the first request stays
    // outstanding.
    peer.dispatchResponse(
        EthProtocol.NAME, new RawMessage(4, Bytes.concatenate(Bytes.of(0xc3, 0x01), headers)));

    assertThat(first).isEmpty();
    assertThat(second).singleElement().satisfies(m -> assertThat(m.getData()).isEqualTo(headers));
    assertThat(peer.outstandingRequests()).isEqualTo(1);
  }

  @Test
  void snapResponseKeepsTheIdAndUnknownIdsAreDropped() throws Exception {
    final List<MessageData> received =
        collect(peer.send(new RawMessage(4, Bytes.of(0xc1, 0x05)), "snap"));
    // Here the id 0 is encoded as 0x80 and the request's list contents follow it inside one 2-byte
    // list, instead of the request list being nested whole.
    assertThat(connection.sent.getFirst().getData()).isEqualTo(Bytes.of(0xc2, 0x80, 0x05));

    // No request has id 1, so this response is dropped.
    peer.dispatchResponse(SnapProtocol.NAME, new RawMessage(5, Bytes.of(0xc2, 0x01, 0xc0)));
    assertThat(received).isEmpty();
    final RawMessage answer = new RawMessage(5, Bytes.of(0xc2, 0x80, 0xc0));
    peer.dispatchResponse(SnapProtocol.NAME, answer);
    // The stream gets the snap message as sent, id included.
    assertThat(received).containsExactly(answer);
    assertThat(peer.outstandingRequests()).isZero();
  }
}
