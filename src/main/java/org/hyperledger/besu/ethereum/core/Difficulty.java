package org.hyperledger.besu.ethereum.core;

import org.apache.tuweni.units.bigints.BaseUInt256Value;
import org.apache.tuweni.units.bigints.UInt256;

/** A block difficulty or a total difficulty: an unsigned 256-bit integer. */
public final class Difficulty extends BaseUInt256Value<Difficulty> {

  /** Zero difficulty, as in every block after the merge. */
  public static final Difficulty ZERO = of(0);

  private Difficulty(final UInt256 value) {
    super(value, Difficulty::new);
  }

  /**
   * Creates a difficulty from a non-negative long.
   *
   * @param value the difficulty
   * @return the difficulty
   */
  public static Difficulty of(final long value) {
    return new Difficulty(UInt256.valueOf(value));
  }

  /**
   * Creates a difficulty from an unsigned 256-bit integer.
   *
   * @param value the difficulty
   * @return the difficulty
   */
  public static Difficulty of(final UInt256 value) {
    return new Difficulty(value);
  }

  /**
   * Tells whether this difficulty is at least {@code other}.
   *
   * @param other the difficulty to compare with
   * @return true if this is greater than or equal to other
   */
  public boolean greaterOrEqualThan(final Difficulty other) {
    return compareTo(other) >= 0;
  }
}
