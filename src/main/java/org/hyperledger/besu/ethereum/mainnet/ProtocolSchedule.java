package org.hyperledger.besu.ethereum.mainnet;

import org.hyperledger.besu.ethereum.core.ProcessableBlockHeader;

/** The protocol rules of each fork of a network, and which fork a block belongs to. */
public interface ProtocolSchedule {

  /**
   * The rules of the fork active at a block: forks activate by block number, later ones by
   * timestamp.
   *
   * @param number the block's number
   * @param timestamp the block's timestamp
   * @return the rules
   */
  ProtocolSpec getByBlockNumberOrTimestamp(long number, long timestamp);

  /**
   * The rules of the fork a header belongs to.
   *
   * @param header the header
   * @return the rules
   */
  default ProtocolSpec getByBlockHeader(final ProcessableBlockHeader header) {
    return getByBlockNumberOrTimestamp(header.getNumber(), header.getTimestamp());
  }
}
