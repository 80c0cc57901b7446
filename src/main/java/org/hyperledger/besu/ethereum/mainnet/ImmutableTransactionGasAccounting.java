package org.hyperledger.besu.ethereum.mainnet;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Longs;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

@Generated(from = "TransactionGasAccounting", generator = "Immutables")
public final class ImmutableTransactionGasAccounting extends TransactionGasAccounting {
  private final long txGasLimit;
  private final long remainingGas;
  private final long stateGasReservoir;
  private final long stateGasUsed;
  private final long refundedGas;
  private final long floorCost;
  private final boolean executionGasLimitExceeded;

  private ImmutableTransactionGasAccounting(
      long txGasLimit,
      long remainingGas,
      long stateGasReservoir,
      long stateGasUsed,
      long refundedGas,
      long floorCost,
      boolean executionGasLimitExceeded) {
    this.txGasLimit = txGasLimit;
    this.remainingGas = remainingGas;
    this.stateGasReservoir = stateGasReservoir;
    this.stateGasUsed = stateGasUsed;
    this.refundedGas = refundedGas;
    this.floorCost = floorCost;
    this.executionGasLimitExceeded = executionGasLimitExceeded;
  }

  @Override
  public long txGasLimit() {
    return txGasLimit;
  }

  @Override
  public long remainingGas() {
    return remainingGas;
  }

  @Override
  public long stateGasReservoir() {
    return stateGasReservoir;
  }

  @Override
  public long stateGasUsed() {
    return stateGasUsed;
  }

  @Override
  public long refundedGas() {
    return refundedGas;
  }

  @Override
  public long floorCost() {
    return floorCost;
  }

  @Override
  public boolean executionGasLimitExceeded() {
    return executionGasLimitExceeded;
  }

  public final ImmutableTransactionGasAccounting withTxGasLimit(long value) {
    if (this.txGasLimit == value) {
      return this;
    }
    return new ImmutableTransactionGasAccounting(
        value,
        this.remainingGas,
        this.stateGasReservoir,
        this.stateGasUsed,
        this.refundedGas,
        this.floorCost,
        this.executionGasLimitExceeded);
  }

  public final ImmutableTransactionGasAccounting withRemainingGas(long value) {
    if (this.remainingGas == value) {
      return this;
    }
    return new ImmutableTransactionGasAccounting(
        this.txGasLimit,
        value,
        this.stateGasReservoir,
        this.stateGasUsed,
        this.refundedGas,
        this.floorCost,
        this.executionGasLimitExceeded);
  }

  public final ImmutableTransactionGasAccounting withStateGasReservoir(long value) {
    if (this.stateGasReservoir == value) {
      return this;
    }
    return new ImmutableTransactionGasAccounting(
        this.txGasLimit,
        this.remainingGas,
        value,
        this.stateGasUsed,
        this.refundedGas,
        this.floorCost,
        this.executionGasLimitExceeded);
  }

  public final ImmutableTransactionGasAccounting withStateGasUsed(long value) {
    if (this.stateGasUsed == value) {
      return this;
    }
    return new ImmutableTransactionGasAccounting(
        this.txGasLimit,
        this.remainingGas,
        this.stateGasReservoir,
        value,
        this.refundedGas,
        this.floorCost,
        this.executionGasLimitExceeded);
  }

  public final ImmutableTransactionGasAccounting withRefundedGas(long value) {
    if (this.refundedGas == value) {
      return this;
    }
    return new ImmutableTransactionGasAccounting(
        this.txGasLimit,
        this.remainingGas,
        this.stateGasReservoir,
        this.stateGasUsed,
        value,
        this.floorCost,
        this.executionGasLimitExceeded);
  }

  public final ImmutableTransactionGasAccounting withFloorCost(long value) {
    if (this.floorCost == value) {
      return this;
    }
    return new ImmutableTransactionGasAccounting(
        this.txGasLimit,
        this.remainingGas,
        this.stateGasReservoir,
        this.stateGasUsed,
        this.refundedGas,
        value,
        this.executionGasLimitExceeded);
  }

  public final ImmutableTransactionGasAccounting withExecutionGasLimitExceeded(boolean value) {
    if (this.executionGasLimitExceeded == value) {
      return this;
    }
    return new ImmutableTransactionGasAccounting(
        this.txGasLimit,
        this.remainingGas,
        this.stateGasReservoir,
        this.stateGasUsed,
        this.refundedGas,
        this.floorCost,
        value);
  }

  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableTransactionGasAccounting
        && equalsByValue((ImmutableTransactionGasAccounting) another);
  }

  private boolean equalsByValue(ImmutableTransactionGasAccounting another) {
    return txGasLimit == another.txGasLimit
        && remainingGas == another.remainingGas
        && stateGasReservoir == another.stateGasReservoir
        && stateGasUsed == another.stateGasUsed
        && refundedGas == another.refundedGas
        && floorCost == another.floorCost
        && executionGasLimitExceeded == another.executionGasLimitExceeded;
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Longs.hashCode(txGasLimit);
    h += (h << 5) + Longs.hashCode(remainingGas);
    h += (h << 5) + Longs.hashCode(stateGasReservoir);
    h += (h << 5) + Longs.hashCode(stateGasUsed);
    h += (h << 5) + Longs.hashCode(refundedGas);
    h += (h << 5) + Longs.hashCode(floorCost);
    h += (h << 5) + Booleans.hashCode(executionGasLimitExceeded);
    return h;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper("TransactionGasAccounting")
        .omitNullValues()
        .add("txGasLimit", txGasLimit)
        .add("remainingGas", remainingGas)
        .add("stateGasReservoir", stateGasReservoir)
        .add("stateGasUsed", stateGasUsed)
        .add("refundedGas", refundedGas)
        .add("floorCost", floorCost)
        .add("executionGasLimitExceeded", executionGasLimitExceeded)
        .toString();
  }

  public static ImmutableTransactionGasAccounting copyOf(TransactionGasAccounting instance) {
    if (instance instanceof ImmutableTransactionGasAccounting) {
      return (ImmutableTransactionGasAccounting) instance;
    }
    return ImmutableTransactionGasAccounting.builder().from(instance).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  @Generated(from = "TransactionGasAccounting", generator = "Immutables")
  public static final class Builder {
    private static final long INIT_BIT_TX_GAS_LIMIT = 1L;
    private static final long INIT_BIT_REMAINING_GAS = 2L;
    private static final long INIT_BIT_STATE_GAS_RESERVOIR = 4L;
    private static final long INIT_BIT_STATE_GAS_USED = 8L;
    private static final long INIT_BIT_REFUNDED_GAS = 16L;
    private static final long INIT_BIT_FLOOR_COST = 32L;
    private static final long INIT_BIT_EXECUTION_GAS_LIMIT_EXCEEDED = 64L;
    private long initBits = 0x7f;

    private long txGasLimit;
    private long remainingGas;
    private long stateGasReservoir;
    private long stateGasUsed;
    private long refundedGas;
    private long floorCost;
    private boolean executionGasLimitExceeded;

    private Builder() {}

    @CanIgnoreReturnValue
    public final Builder from(TransactionGasAccounting instance) {
      Objects.requireNonNull(instance, "instance");
      txGasLimit(instance.txGasLimit());
      remainingGas(instance.remainingGas());
      stateGasReservoir(instance.stateGasReservoir());
      stateGasUsed(instance.stateGasUsed());
      refundedGas(instance.refundedGas());
      floorCost(instance.floorCost());
      executionGasLimitExceeded(instance.executionGasLimitExceeded());
      return this;
    }

    @CanIgnoreReturnValue
    public final Builder txGasLimit(long txGasLimit) {
      this.txGasLimit = txGasLimit;
      initBits &= ~INIT_BIT_TX_GAS_LIMIT;
      return this;
    }

    @CanIgnoreReturnValue
    public final Builder remainingGas(long remainingGas) {
      this.remainingGas = remainingGas;
      initBits &= ~INIT_BIT_REMAINING_GAS;
      return this;
    }

    @CanIgnoreReturnValue
    public final Builder stateGasReservoir(long stateGasReservoir) {
      this.stateGasReservoir = stateGasReservoir;
      initBits &= ~INIT_BIT_STATE_GAS_RESERVOIR;
      return this;
    }

    @CanIgnoreReturnValue
    public final Builder stateGasUsed(long stateGasUsed) {
      this.stateGasUsed = stateGasUsed;
      initBits &= ~INIT_BIT_STATE_GAS_USED;
      return this;
    }

    @CanIgnoreReturnValue
    public final Builder refundedGas(long refundedGas) {
      this.refundedGas = refundedGas;
      initBits &= ~INIT_BIT_REFUNDED_GAS;
      return this;
    }

    @CanIgnoreReturnValue
    public final Builder floorCost(long floorCost) {
      this.floorCost = floorCost;
      initBits &= ~INIT_BIT_FLOOR_COST;
      return this;
    }

    @CanIgnoreReturnValue
    public final Builder executionGasLimitExceeded(boolean executionGasLimitExceeded) {
      this.executionGasLimitExceeded = executionGasLimitExceeded;
      initBits &= ~INIT_BIT_EXECUTION_GAS_LIMIT_EXCEEDED;
      return this;
    }

    public ImmutableTransactionGasAccounting build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableTransactionGasAccounting(
          txGasLimit,
          remainingGas,
          stateGasReservoir,
          stateGasUsed,
          refundedGas,
          floorCost,
          executionGasLimitExceeded);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_TX_GAS_LIMIT) != 0) attributes.add("txGasLimit");
      if ((initBits & INIT_BIT_REMAINING_GAS) != 0) attributes.add("remainingGas");
      if ((initBits & INIT_BIT_STATE_GAS_RESERVOIR) != 0) attributes.add("stateGasReservoir");
      if ((initBits & INIT_BIT_STATE_GAS_USED) != 0) attributes.add("stateGasUsed");
      if ((initBits & INIT_BIT_REFUNDED_GAS) != 0) attributes.add("refundedGas");
      if ((initBits & INIT_BIT_FLOOR_COST) != 0) attributes.add("floorCost");
      if ((initBits & INIT_BIT_EXECUTION_GAS_LIMIT_EXCEEDED) != 0)
        attributes.add("executionGasLimitExceeded");
      return "Cannot build TransactionGasAccounting, some of required attributes are not set "
          + attributes;
    }
  }
}
