package org.hyperledger.besu.ethereum.p2p.rlpx.wire;

/**
 * A sub-protocol at one version, such as eth/68 or snap/2.
 *
 * @param name the protocol name
 * @param version the protocol version
 */
public record Capability(String name, int version) {}
