package org.hyperledger.besu.ethereum.transaction;

import java.util.Optional;

import org.apache.tuweni.bytes.Bytes;
import org.immutables.value.Value;

/**
 * A call to simulate. The call data may come as {@code input} or as {@code data}; when both are
 * given they must be equal.
 */
@Value.Immutable
public abstract class CallParameter implements org.hyperledger.besu.datatypes.CallParameter {

  /**
   * Call data read from the JSON field {@code input}.
   *
   * @return input
   */
  protected abstract Optional<Bytes> getInput();

  /**
   * Call data read from the JSON field {@code data}.
   *
   * @return data
   */
  protected abstract Optional<Bytes> getData();

  /**
   * The call data: {@code input} if present, otherwise {@code data}.
   *
   * @return smart contract call data
   */
  @Value.Derived
  public Optional<Bytes> getPayload() {
    return getInput().or(this::getData);
  }

  /** Refuses {@code input} and {@code data} that are both present and differ. */
  @Value.Check
  protected void check() {
    if (getInput().isPresent()
        && getData().isPresent()
        && !getInput().get().equals(getData().get())) {
      throw new IllegalArgumentException(
          "Only one of 'input' or 'data' should be provided, or both must be equal");
    }
  }
}
