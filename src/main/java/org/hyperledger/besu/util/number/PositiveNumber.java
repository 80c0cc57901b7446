package org.hyperledger.besu.util.number;

/**
 * A whole number greater than zero.
 *
 * @param value the number
 */
public record PositiveNumber(int value) {

  /**
   * Refuses zero and negative numbers.
   *
   * @param value the number
   */
  public PositiveNumber {
    if (value <= 0) {
      throw new IllegalArgumentException("Expected a number above zero, got " + value);
    }
  }
}
