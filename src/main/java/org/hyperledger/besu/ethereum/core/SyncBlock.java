package org.hyperledger.besu.ethereum.core;

import org.hyperledger.besu.datatypes.Hash;

/** A block as downloaded during sync: its header and its body, kept as raw RLP. */
public final class SyncBlock {

  private final BlockHeader header;
  private final SyncBlockBody body;

  public SyncBlock(final BlockHeader header, final SyncBlockBody body) {
    this.header = header;
    this.body = body;
  }

  public BlockHeader getHeader() {
    return header;
  }

  public SyncBlockBody getBody() {
    return body;
  }

  public Hash getHash() {
    return header.getHash();
  }
}
