package org.hyperledger.besu.ethereum.rlp;

import java.util.List;

import org.apache.tuweni.bytes.Bytes;

/** Builds RLP lists from already-encoded items as views, without copying the items. */
public class SimpleNoCopyRlpEncoder {

  /** Creates the encoder. */
  public SimpleNoCopyRlpEncoder() {}

  /**
   * Encodes a list whose items are already RLP-encoded.
   *
   * @param encodedItems the encoded items, in order
   * @return a view of the list header followed by the items
   */
  public Bytes encodeList(final List<Bytes> encodedItems) {
    final Bytes[] parts = new Bytes[encodedItems.size() + 1];
    int length = 0;
    for (int i = 0; i < encodedItems.size(); i++) {
      parts[i + 1] = encodedItems.get(i);
      length += parts[i + 1].size();
    }
    parts[0] = RLP.header(0xc0, length);
    return Bytes.wrap(parts);
  }
}
