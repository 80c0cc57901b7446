package org.hyperledger.besu.ethereum.core;

import java.math.BigInteger;

import org.hyperledger.besu.datatypes.CodeDelegation;

/**
 * The id of a chain, as carried by a transaction or a delegation tuple.
 *
 * @param value the chain id
 */
public record ChainId(BigInteger value) {

  /**
   * The chain id a delegation tuple names; zero means any chain.
   *
   * @param codeDelegation the tuple
   * @return its chain id
   */
  public static ChainId fromCodeDelegation(final CodeDelegation codeDelegation) {
    return new ChainId(codeDelegation.chainId());
  }

  /**
   * Tells whether this is the zero chain id, which matches any chain.
   *
   * @return true for zero
   */
  public boolean isZero() {
    return value.signum() == 0;
  }
}
