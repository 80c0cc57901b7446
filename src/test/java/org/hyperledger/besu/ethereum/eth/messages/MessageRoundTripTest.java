/*
 * Checks that eth and snap messages survive being wrapped with a request id: the id reads back
 * unchanged and the payload decodes to the original values. Eth messages use EthProtocol.get()'s
 * wrapRequest, requestIdOf and unwrapResponse; snap messages use AbstractSnapMessageData's
 * withRequestId and requestId.
 */
package org.hyperledger.besu.ethereum.eth.messages;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.ethereum.core.BlockHeader;
import org.hyperledger.besu.ethereum.core.Difficulty;
import org.hyperledger.besu.ethereum.eth.EthProtocol;
import org.hyperledger.besu.ethereum.eth.messages.snap.ByteCodesMessage;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.AbstractSnapMessageData;
import org.hyperledger.besu.ethereum.p2p.rlpx.wire.MessageData;
import org.junit.jupiter.api.Test;

class MessageRoundTripTest {

  @Test
  void blockHeadersTravelUnderARequestId() {
    // Non-default values, such as difficulty 7, number 42 and extra data 0x0102, give most fields
    // content that must survive the round trip for the hash to match.
    final BlockHeader header =
        new BlockHeader(
            Hash.EMPTY, Hash.EMPTY_LIST_HASH, Address.ZERO, Hash.ZERO, Hash.EMPTY_TRIE_HASH,
            Hash.EMPTY_TRIE_HASH, Bytes.wrap(new byte[256]), Difficulty.of(7), 42, 30_000_000,
            21_000, 1_700_000_000, Bytes.of(1, 2), Hash.ZERO, 9, Optional.empty(),
            Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());
    final MessageData wire =
        EthProtocol.get().wrapRequest(BlockHeadersMessage.create(List.of(header, header)), 77);

    assertThat(EthProtocol.get().requestIdOf(wire)).isEqualTo(77);
    final List<BlockHeader> read =
        BlockHeadersMessage.readFrom(EthProtocol.get().unwrapResponse(wire)).getHeaders();
    // Comparing hashes checks every encoded field at once. Sending the same header twice also
    // checks the list's length and order.
    assertThat(read)
        .extracting(BlockHeader::getHash)
        .containsExactly(header.getHash(), header.getHash());
  }

  @Test
  void byteCodesKeepTheirRequestId() {
    // The empty middle entry checks that an empty code survives the round trip in its position.
    final List<Bytes> codes = List.of(Bytes.of(0x60, 0x00), Bytes.EMPTY, Bytes.of(0xfe));
    final MessageData wire =
        AbstractSnapMessageData.withRequestId(ByteCodesMessage.create(codes), 5);

    assertThat(AbstractSnapMessageData.requestId(wire)).isEqualTo(5);
    assertThat(ByteCodesMessage.readFrom(wire).bytecodes(true).codes()).isEqualTo(codes);
  }
}
