package org.hyperledger.besu.evm.internal;

/**
 * The settings of the EVM. The only EVM here is the stand-in behind evmtool, which takes no
 * settings, so this holds none yet.
 */
public record EvmConfiguration() {}
