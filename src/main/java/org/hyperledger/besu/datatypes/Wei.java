package org.hyperledger.besu.datatypes;

import java.math.BigInteger;

import org.apache.tuweni.units.bigints.BaseUInt256Value;
import org.apache.tuweni.units.bigints.UInt256;

/** An amount of Wei, an unsigned 256-bit integer. */
public final class Wei extends BaseUInt256Value<Wei> {

  /** Zero Wei. */
  public static final Wei ZERO = of(0);

  private Wei(final UInt256 value) {
    super(value, Wei::new);
  }

  /**
   * Creates an amount from a non-negative long.
   *
   * @param value the amount
   * @return the Wei value
   */
  public static Wei of(final long value) {
    return new Wei(UInt256.valueOf(value));
  }

  /**
   * Creates an amount from a non-negative big integer below 2^256.
   *
   * @param value the amount
   * @return the Wei value
   */
  public static Wei of(final BigInteger value) {
    return new Wei(UInt256.valueOf(value));
  }

  /**
   * Creates an amount from an unsigned 256-bit integer.
   *
   * @param value the amount
   * @return the Wei value
   */
  public static Wei of(final UInt256 value) {
    return new Wei(value);
  }
}
