package org.hyperledger.besu.ethereum.rlp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.tuweni.bytes.Bytes;

/** An {@link RLPOutput} that collects the encoding in memory. */
public class BytesValueRLPOutput implements RLPOutput {

  private final List<Bytes> topLevel = new ArrayList<>();
  private final Deque<List<Bytes>> openLists = new ArrayDeque<>();

  private List<Bytes> current() {
    final List<Bytes> open = openLists.peek();
    return open == null ? topLevel : open;
  }

  @Override
  public void startList() {
    openLists.push(new ArrayList<>());
  }

  @Override
  public void endList() {
    final Bytes payload = Bytes.concatenate(openLists.pop());
    current().add(Bytes.concatenate(RLP.header(0xc0, payload.size()), payload));
  }

  @Override
  public void writeBytes(final Bytes value) {
    current().add(RLP.encodeOne(value));
  }

  @Override
  public void writeRaw(final Bytes rlp) {
    current().add(rlp);
  }

  /**
   * Returns everything written so far.
   *
   * @return the encoding
   * @throws IllegalStateException if a list is still open
   */
  public Bytes encoded() {
    if (!openLists.isEmpty()) {
      throw new IllegalStateException(openLists.size() + " list(s) not ended");
    }
    return Bytes.concatenate(topLevel);
  }
}
