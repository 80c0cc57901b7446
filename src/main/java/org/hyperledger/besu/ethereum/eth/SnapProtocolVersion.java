package org.hyperledger.besu.ethereum.eth;

import org.hyperledger.besu.ethereum.p2p.rlpx.wire.Capability;

/** The snap versions this node offers. */
public enum SnapProtocolVersion {
  /** snap/1: state ranges, storage ranges and bytecodes. */
  V1(1),
  /** snap/2: adds block access lists. */
  V2(2);

  private final Capability capability;

  SnapProtocolVersion(final int version) {
    this.capability = new Capability(SnapProtocol.NAME, version);
  }

  /**
   * The capability of this version.
   *
   * @return the capability
   */
  public Capability getCapability() {
    return capability;
  }
}
