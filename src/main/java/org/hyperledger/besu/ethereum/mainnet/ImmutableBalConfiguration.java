package org.hyperledger.besu.ethereum.mainnet;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link BalConfiguration}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableBalConfiguration.builder()}.
 */
@Generated(from = "BalConfiguration", generator = "Immutables")
public final class ImmutableBalConfiguration implements BalConfiguration {
  private final boolean isBalStateRootEnabled;
  private final boolean isPerfectParallelizationEnabled;
  private final boolean isBalPreFetchReadingEnabled;
  private final boolean isBalPreFetchSortingEnabled;
  private final boolean shouldLogBalsOnMismatch;
  private final int balPreFetchBatchSize;

  private ImmutableBalConfiguration(ImmutableBalConfiguration.Builder builder) {
    if (builder.isBalStateRootEnabledIsSet()) {
      initShim.isBalStateRootEnabled(builder.isBalStateRootEnabled);
    }
    if (builder.isPerfectParallelizationEnabledIsSet()) {
      initShim.isPerfectParallelizationEnabled(builder.isPerfectParallelizationEnabled);
    }
    if (builder.isBalPreFetchReadingEnabledIsSet()) {
      initShim.isBalPreFetchReadingEnabled(builder.isBalPreFetchReadingEnabled);
    }
    if (builder.isBalPreFetchSortingEnabledIsSet()) {
      initShim.isBalPreFetchSortingEnabled(builder.isBalPreFetchSortingEnabled);
    }
    if (builder.shouldLogBalsOnMismatchIsSet()) {
      initShim.shouldLogBalsOnMismatch(builder.shouldLogBalsOnMismatch);
    }
    if (builder.balPreFetchBatchSizeIsSet()) {
      initShim.balPreFetchBatchSize(builder.balPreFetchBatchSize);
    }
    this.isBalStateRootEnabled = initShim.isBalStateRootEnabled();
    this.isPerfectParallelizationEnabled = initShim.isPerfectParallelizationEnabled();
    this.isBalPreFetchReadingEnabled = initShim.isBalPreFetchReadingEnabled();
    this.isBalPreFetchSortingEnabled = initShim.isBalPreFetchSortingEnabled();
    this.shouldLogBalsOnMismatch = initShim.shouldLogBalsOnMismatch();
    this.balPreFetchBatchSize = initShim.getBalPreFetchBatchSize();
    this.initShim = null;
  }

  private ImmutableBalConfiguration(
      boolean isBalStateRootEnabled,
      boolean isPerfectParallelizationEnabled,
      boolean isBalPreFetchReadingEnabled,
      boolean isBalPreFetchSortingEnabled,
      boolean shouldLogBalsOnMismatch,
      int balPreFetchBatchSize) {
    this.isBalStateRootEnabled = isBalStateRootEnabled;
    this.isPerfectParallelizationEnabled = isPerfectParallelizationEnabled;
    this.isBalPreFetchReadingEnabled = isBalPreFetchReadingEnabled;
    this.isBalPreFetchSortingEnabled = isBalPreFetchSortingEnabled;
    this.shouldLogBalsOnMismatch = shouldLogBalsOnMismatch;
    this.balPreFetchBatchSize = balPreFetchBatchSize;
    this.initShim = null;
  }

  private static final byte STAGE_INITIALIZING = -1;
  private static final byte STAGE_UNINITIALIZED = 0;
  private static final byte STAGE_INITIALIZED = 1;
  private transient volatile InitShim initShim = new InitShim();

  @Generated(from = "BalConfiguration", generator = "Immutables")
  private final class InitShim {
    private byte isBalStateRootEnabledBuildStage = STAGE_UNINITIALIZED;
    private boolean isBalStateRootEnabled;

    boolean isBalStateRootEnabled() {
      if (isBalStateRootEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (isBalStateRootEnabledBuildStage == STAGE_UNINITIALIZED) {
        isBalStateRootEnabledBuildStage = STAGE_INITIALIZING;
        this.isBalStateRootEnabled = ImmutableBalConfiguration.this.isBalStateRootEnabledInitialize();
        isBalStateRootEnabledBuildStage = STAGE_INITIALIZED;
      }
      return this.isBalStateRootEnabled;
    }

    void isBalStateRootEnabled(boolean isBalStateRootEnabled) {
      this.isBalStateRootEnabled = isBalStateRootEnabled;
      isBalStateRootEnabledBuildStage = STAGE_INITIALIZED;
    }

    private byte isPerfectParallelizationEnabledBuildStage = STAGE_UNINITIALIZED;
    private boolean isPerfectParallelizationEnabled;

    boolean isPerfectParallelizationEnabled() {
      if (isPerfectParallelizationEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (isPerfectParallelizationEnabledBuildStage == STAGE_UNINITIALIZED) {
        isPerfectParallelizationEnabledBuildStage = STAGE_INITIALIZING;
        this.isPerfectParallelizationEnabled = ImmutableBalConfiguration.this.isPerfectParallelizationEnabledInitialize();
        isPerfectParallelizationEnabledBuildStage = STAGE_INITIALIZED;
      }
      return this.isPerfectParallelizationEnabled;
    }

    void isPerfectParallelizationEnabled(boolean isPerfectParallelizationEnabled) {
      this.isPerfectParallelizationEnabled = isPerfectParallelizationEnabled;
      isPerfectParallelizationEnabledBuildStage = STAGE_INITIALIZED;
    }

    private byte isBalPreFetchReadingEnabledBuildStage = STAGE_UNINITIALIZED;
    private boolean isBalPreFetchReadingEnabled;

    boolean isBalPreFetchReadingEnabled() {
      if (isBalPreFetchReadingEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (isBalPreFetchReadingEnabledBuildStage == STAGE_UNINITIALIZED) {
        isBalPreFetchReadingEnabledBuildStage = STAGE_INITIALIZING;
        this.isBalPreFetchReadingEnabled = ImmutableBalConfiguration.this.isBalPreFetchReadingEnabledInitialize();
        isBalPreFetchReadingEnabledBuildStage = STAGE_INITIALIZED;
      }
      return this.isBalPreFetchReadingEnabled;
    }

    void isBalPreFetchReadingEnabled(boolean isBalPreFetchReadingEnabled) {
      this.isBalPreFetchReadingEnabled = isBalPreFetchReadingEnabled;
      isBalPreFetchReadingEnabledBuildStage = STAGE_INITIALIZED;
    }

    private byte isBalPreFetchSortingEnabledBuildStage = STAGE_UNINITIALIZED;
    private boolean isBalPreFetchSortingEnabled;

    boolean isBalPreFetchSortingEnabled() {
      if (isBalPreFetchSortingEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (isBalPreFetchSortingEnabledBuildStage == STAGE_UNINITIALIZED) {
        isBalPreFetchSortingEnabledBuildStage = STAGE_INITIALIZING;
        this.isBalPreFetchSortingEnabled = ImmutableBalConfiguration.this.isBalPreFetchSortingEnabledInitialize();
        isBalPreFetchSortingEnabledBuildStage = STAGE_INITIALIZED;
      }
      return this.isBalPreFetchSortingEnabled;
    }

    void isBalPreFetchSortingEnabled(boolean isBalPreFetchSortingEnabled) {
      this.isBalPreFetchSortingEnabled = isBalPreFetchSortingEnabled;
      isBalPreFetchSortingEnabledBuildStage = STAGE_INITIALIZED;
    }

    private byte shouldLogBalsOnMismatchBuildStage = STAGE_UNINITIALIZED;
    private boolean shouldLogBalsOnMismatch;

    boolean shouldLogBalsOnMismatch() {
      if (shouldLogBalsOnMismatchBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (shouldLogBalsOnMismatchBuildStage == STAGE_UNINITIALIZED) {
        shouldLogBalsOnMismatchBuildStage = STAGE_INITIALIZING;
        this.shouldLogBalsOnMismatch = ImmutableBalConfiguration.this.shouldLogBalsOnMismatchInitialize();
        shouldLogBalsOnMismatchBuildStage = STAGE_INITIALIZED;
      }
      return this.shouldLogBalsOnMismatch;
    }

    void shouldLogBalsOnMismatch(boolean shouldLogBalsOnMismatch) {
      this.shouldLogBalsOnMismatch = shouldLogBalsOnMismatch;
      shouldLogBalsOnMismatchBuildStage = STAGE_INITIALIZED;
    }

    private byte balPreFetchBatchSizeBuildStage = STAGE_UNINITIALIZED;
    private int balPreFetchBatchSize;

    int getBalPreFetchBatchSize() {
      if (balPreFetchBatchSizeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (balPreFetchBatchSizeBuildStage == STAGE_UNINITIALIZED) {
        balPreFetchBatchSizeBuildStage = STAGE_INITIALIZING;
        this.balPreFetchBatchSize = ImmutableBalConfiguration.this.getBalPreFetchBatchSizeInitialize();
        balPreFetchBatchSizeBuildStage = STAGE_INITIALIZED;
      }
      return this.balPreFetchBatchSize;
    }

    void balPreFetchBatchSize(int balPreFetchBatchSize) {
      this.balPreFetchBatchSize = balPreFetchBatchSize;
      balPreFetchBatchSizeBuildStage = STAGE_INITIALIZED;
    }

    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (isBalStateRootEnabledBuildStage == STAGE_INITIALIZING) attributes.add("isBalStateRootEnabled");
      if (isPerfectParallelizationEnabledBuildStage == STAGE_INITIALIZING) attributes.add("isPerfectParallelizationEnabled");
      if (isBalPreFetchReadingEnabledBuildStage == STAGE_INITIALIZING) attributes.add("isBalPreFetchReadingEnabled");
      if (isBalPreFetchSortingEnabledBuildStage == STAGE_INITIALIZING) attributes.add("isBalPreFetchSortingEnabled");
      if (shouldLogBalsOnMismatchBuildStage == STAGE_INITIALIZING) attributes.add("shouldLogBalsOnMismatch");
      if (balPreFetchBatchSizeBuildStage == STAGE_INITIALIZING) attributes.add("balPreFetchBatchSize");
      return "Cannot build BalConfiguration, attribute initializers form cycle " + attributes;
    }
  }

  private boolean isBalStateRootEnabledInitialize() {
    return BalConfiguration.super.isBalStateRootEnabled();
  }

  private boolean isPerfectParallelizationEnabledInitialize() {
    return BalConfiguration.super.isPerfectParallelizationEnabled();
  }

  private boolean isBalPreFetchReadingEnabledInitialize() {
    return BalConfiguration.super.isBalPreFetchReadingEnabled();
  }

  private boolean isBalPreFetchSortingEnabledInitialize() {
    return BalConfiguration.super.isBalPreFetchSortingEnabled();
  }

  private boolean shouldLogBalsOnMismatchInitialize() {
    return BalConfiguration.super.shouldLogBalsOnMismatch();
  }

  private int getBalPreFetchBatchSizeInitialize() {
    return BalConfiguration.super.getBalPreFetchBatchSize();
  }

  /**
   * Whether the state root from the BAL is enabled.
   * @return {@code true} if the state root from the BAL is enabled, {@code false} otherwise
   */
  @Override
  public boolean isBalStateRootEnabled() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.isBalStateRootEnabled()
        : this.isBalStateRootEnabled;
  }

  /**
   * Whether perfect parallelization is enabled.
   * @return {@code true} if perfect parallelization is enabled, {@code false} otherwise
   */
  @Override
  public boolean isPerfectParallelizationEnabled() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.isPerfectParallelizationEnabled()
        : this.isPerfectParallelizationEnabled;
  }

  /**
   * Whether BAL pre-fetch reading is enabled.
   * @return true if pre-fetch reading is enabled, false otherwise.
   */
  @Override
  public boolean isBalPreFetchReadingEnabled() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.isBalPreFetchReadingEnabled()
        : this.isBalPreFetchReadingEnabled;
  }

  /**
   * Whether BAL pre-fetch sorting is enabled.
   * @return true if pre-fetch sorting is enabled, false otherwise.
   */
  @Override
  public boolean isBalPreFetchSortingEnabled() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.isBalPreFetchSortingEnabled()
        : this.isBalPreFetchSortingEnabled;
  }

  /**
   * Whether BALs should be logged on mismatch.
   * @return {@code true} if BALs should be logged on mismatch, {@code false} otherwise
   */
  @Override
  public boolean shouldLogBalsOnMismatch() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.shouldLogBalsOnMismatch()
        : this.shouldLogBalsOnMismatch;
  }

  /**
   * Batch size for BAL pre-fetching.
   * @return pre-fetch batch size
   */
  @Override
  public int getBalPreFetchBatchSize() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getBalPreFetchBatchSize()
        : this.balPreFetchBatchSize;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BalConfiguration#isBalStateRootEnabled() isBalStateRootEnabled} attribute.
   * A value equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isBalStateRootEnabled
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBalConfiguration withIsBalStateRootEnabled(boolean value) {
    if (this.isBalStateRootEnabled == value) return this;
    return new ImmutableBalConfiguration(
        value,
        this.isPerfectParallelizationEnabled,
        this.isBalPreFetchReadingEnabled,
        this.isBalPreFetchSortingEnabled,
        this.shouldLogBalsOnMismatch,
        this.balPreFetchBatchSize);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BalConfiguration#isPerfectParallelizationEnabled() isPerfectParallelizationEnabled} attribute.
   * A value equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isPerfectParallelizationEnabled
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBalConfiguration withIsPerfectParallelizationEnabled(boolean value) {
    if (this.isPerfectParallelizationEnabled == value) return this;
    return new ImmutableBalConfiguration(
        this.isBalStateRootEnabled,
        value,
        this.isBalPreFetchReadingEnabled,
        this.isBalPreFetchSortingEnabled,
        this.shouldLogBalsOnMismatch,
        this.balPreFetchBatchSize);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BalConfiguration#isBalPreFetchReadingEnabled() isBalPreFetchReadingEnabled} attribute.
   * A value equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isBalPreFetchReadingEnabled
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBalConfiguration withIsBalPreFetchReadingEnabled(boolean value) {
    if (this.isBalPreFetchReadingEnabled == value) return this;
    return new ImmutableBalConfiguration(
        this.isBalStateRootEnabled,
        this.isPerfectParallelizationEnabled,
        value,
        this.isBalPreFetchSortingEnabled,
        this.shouldLogBalsOnMismatch,
        this.balPreFetchBatchSize);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BalConfiguration#isBalPreFetchSortingEnabled() isBalPreFetchSortingEnabled} attribute.
   * A value equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for isBalPreFetchSortingEnabled
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBalConfiguration withIsBalPreFetchSortingEnabled(boolean value) {
    if (this.isBalPreFetchSortingEnabled == value) return this;
    return new ImmutableBalConfiguration(
        this.isBalStateRootEnabled,
        this.isPerfectParallelizationEnabled,
        this.isBalPreFetchReadingEnabled,
        value,
        this.shouldLogBalsOnMismatch,
        this.balPreFetchBatchSize);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BalConfiguration#shouldLogBalsOnMismatch() shouldLogBalsOnMismatch} attribute.
   * A value equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for shouldLogBalsOnMismatch
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBalConfiguration withShouldLogBalsOnMismatch(boolean value) {
    if (this.shouldLogBalsOnMismatch == value) return this;
    return new ImmutableBalConfiguration(
        this.isBalStateRootEnabled,
        this.isPerfectParallelizationEnabled,
        this.isBalPreFetchReadingEnabled,
        this.isBalPreFetchSortingEnabled,
        value,
        this.balPreFetchBatchSize);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link BalConfiguration#getBalPreFetchBatchSize() balPreFetchBatchSize} attribute.
   * A value equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for balPreFetchBatchSize
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableBalConfiguration withBalPreFetchBatchSize(int value) {
    if (this.balPreFetchBatchSize == value) return this;
    return new ImmutableBalConfiguration(
        this.isBalStateRootEnabled,
        this.isPerfectParallelizationEnabled,
        this.isBalPreFetchReadingEnabled,
        this.isBalPreFetchSortingEnabled,
        this.shouldLogBalsOnMismatch,
        value);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableBalConfiguration} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableBalConfiguration
        && equalsByValue((ImmutableBalConfiguration) another);
  }

  private boolean equalsByValue(ImmutableBalConfiguration another) {
    return isBalStateRootEnabled == another.isBalStateRootEnabled
        && isPerfectParallelizationEnabled == another.isPerfectParallelizationEnabled
        && isBalPreFetchReadingEnabled == another.isBalPreFetchReadingEnabled
        && isBalPreFetchSortingEnabled == another.isBalPreFetchSortingEnabled
        && shouldLogBalsOnMismatch == another.shouldLogBalsOnMismatch
        && balPreFetchBatchSize == another.balPreFetchBatchSize;
  }

  /**
   * Computes a hash code from attributes: {@code isBalStateRootEnabled}, {@code isPerfectParallelizationEnabled}, {@code isBalPreFetchReadingEnabled}, {@code isBalPreFetchSortingEnabled}, {@code shouldLogBalsOnMismatch}, {@code balPreFetchBatchSize}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Booleans.hashCode(isBalStateRootEnabled);
    h += (h << 5) + Booleans.hashCode(isPerfectParallelizationEnabled);
    h += (h << 5) + Booleans.hashCode(isBalPreFetchReadingEnabled);
    h += (h << 5) + Booleans.hashCode(isBalPreFetchSortingEnabled);
    h += (h << 5) + Booleans.hashCode(shouldLogBalsOnMismatch);
    h += (h << 5) + balPreFetchBatchSize;
    return h;
  }

  /**
   * Prints the immutable value {@code BalConfiguration} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("BalConfiguration")
        .omitNullValues()
        .add("isBalStateRootEnabled", isBalStateRootEnabled)
        .add("isPerfectParallelizationEnabled", isPerfectParallelizationEnabled)
        .add("isBalPreFetchReadingEnabled", isBalPreFetchReadingEnabled)
        .add("isBalPreFetchSortingEnabled", isBalPreFetchSortingEnabled)
        .add("shouldLogBalsOnMismatch", shouldLogBalsOnMismatch)
        .add("balPreFetchBatchSize", balPreFetchBatchSize)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link BalConfiguration} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable BalConfiguration instance
   */
  public static ImmutableBalConfiguration copyOf(BalConfiguration instance) {
    if (instance instanceof ImmutableBalConfiguration) {
      return (ImmutableBalConfiguration) instance;
    }
    return ImmutableBalConfiguration.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableBalConfiguration ImmutableBalConfiguration}.
   * <pre>
   * ImmutableBalConfiguration.builder()
   *    .isBalStateRootEnabled(boolean) // optional {@link BalConfiguration#isBalStateRootEnabled() isBalStateRootEnabled}
   *    .isPerfectParallelizationEnabled(boolean) // optional {@link BalConfiguration#isPerfectParallelizationEnabled() isPerfectParallelizationEnabled}
   *    .isBalPreFetchReadingEnabled(boolean) // optional {@link BalConfiguration#isBalPreFetchReadingEnabled() isBalPreFetchReadingEnabled}
   *    .isBalPreFetchSortingEnabled(boolean) // optional {@link BalConfiguration#isBalPreFetchSortingEnabled() isBalPreFetchSortingEnabled}
   *    .shouldLogBalsOnMismatch(boolean) // optional {@link BalConfiguration#shouldLogBalsOnMismatch() shouldLogBalsOnMismatch}
   *    .balPreFetchBatchSize(int) // optional {@link BalConfiguration#getBalPreFetchBatchSize() balPreFetchBatchSize}
   *    .build();
   * </pre>
   * @return A new ImmutableBalConfiguration builder
   */
  public static ImmutableBalConfiguration.Builder builder() {
    return new ImmutableBalConfiguration.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableBalConfiguration ImmutableBalConfiguration}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "BalConfiguration", generator = "Immutables")
  public static final class Builder {
    private static final long OPT_BIT_IS_BAL_STATE_ROOT_ENABLED = 0x1L;
    private static final long OPT_BIT_IS_PERFECT_PARALLELIZATION_ENABLED = 0x2L;
    private static final long OPT_BIT_IS_BAL_PRE_FETCH_READING_ENABLED = 0x4L;
    private static final long OPT_BIT_IS_BAL_PRE_FETCH_SORTING_ENABLED = 0x8L;
    private static final long OPT_BIT_SHOULD_LOG_BALS_ON_MISMATCH = 0x10L;
    private static final long OPT_BIT_BAL_PRE_FETCH_BATCH_SIZE = 0x20L;
    private long optBits;

    private boolean isBalStateRootEnabled;
    private boolean isPerfectParallelizationEnabled;
    private boolean isBalPreFetchReadingEnabled;
    private boolean isBalPreFetchSortingEnabled;
    private boolean shouldLogBalsOnMismatch;
    private int balPreFetchBatchSize;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code instance}.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(BalConfiguration instance) {
      Objects.requireNonNull(instance, "instance");
      isBalStateRootEnabled(instance.isBalStateRootEnabled());
      isPerfectParallelizationEnabled(instance.isPerfectParallelizationEnabled());
      isBalPreFetchReadingEnabled(instance.isBalPreFetchReadingEnabled());
      isBalPreFetchSortingEnabled(instance.isBalPreFetchSortingEnabled());
      shouldLogBalsOnMismatch(instance.shouldLogBalsOnMismatch());
      balPreFetchBatchSize(instance.getBalPreFetchBatchSize());
      return this;
    }

    /**
     * Initializes the value for the {@link BalConfiguration#isBalStateRootEnabled() isBalStateRootEnabled} attribute.
     * @param isBalStateRootEnabled The value for isBalStateRootEnabled 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder isBalStateRootEnabled(boolean isBalStateRootEnabled) {
      this.isBalStateRootEnabled = isBalStateRootEnabled;
      optBits |= OPT_BIT_IS_BAL_STATE_ROOT_ENABLED;
      return this;
    }

    /**
     * Initializes the value for the {@link BalConfiguration#isPerfectParallelizationEnabled() isPerfectParallelizationEnabled} attribute.
     * @param isPerfectParallelizationEnabled The value for isPerfectParallelizationEnabled 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder isPerfectParallelizationEnabled(boolean isPerfectParallelizationEnabled) {
      this.isPerfectParallelizationEnabled = isPerfectParallelizationEnabled;
      optBits |= OPT_BIT_IS_PERFECT_PARALLELIZATION_ENABLED;
      return this;
    }

    /**
     * Initializes the value for the {@link BalConfiguration#isBalPreFetchReadingEnabled() isBalPreFetchReadingEnabled} attribute.
     * @param isBalPreFetchReadingEnabled The value for isBalPreFetchReadingEnabled 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder isBalPreFetchReadingEnabled(boolean isBalPreFetchReadingEnabled) {
      this.isBalPreFetchReadingEnabled = isBalPreFetchReadingEnabled;
      optBits |= OPT_BIT_IS_BAL_PRE_FETCH_READING_ENABLED;
      return this;
    }

    /**
     * Initializes the value for the {@link BalConfiguration#isBalPreFetchSortingEnabled() isBalPreFetchSortingEnabled} attribute.
     * @param isBalPreFetchSortingEnabled The value for isBalPreFetchSortingEnabled 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder isBalPreFetchSortingEnabled(boolean isBalPreFetchSortingEnabled) {
      this.isBalPreFetchSortingEnabled = isBalPreFetchSortingEnabled;
      optBits |= OPT_BIT_IS_BAL_PRE_FETCH_SORTING_ENABLED;
      return this;
    }

    /**
     * Initializes the value for the {@link BalConfiguration#shouldLogBalsOnMismatch() shouldLogBalsOnMismatch} attribute.
     * @param shouldLogBalsOnMismatch The value for shouldLogBalsOnMismatch 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder shouldLogBalsOnMismatch(boolean shouldLogBalsOnMismatch) {
      this.shouldLogBalsOnMismatch = shouldLogBalsOnMismatch;
      optBits |= OPT_BIT_SHOULD_LOG_BALS_ON_MISMATCH;
      return this;
    }

    /**
     * Initializes the value for the {@link BalConfiguration#getBalPreFetchBatchSize() balPreFetchBatchSize} attribute.
     * @param balPreFetchBatchSize The value for balPreFetchBatchSize 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder balPreFetchBatchSize(int balPreFetchBatchSize) {
      this.balPreFetchBatchSize = balPreFetchBatchSize;
      optBits |= OPT_BIT_BAL_PRE_FETCH_BATCH_SIZE;
      return this;
    }

    /**
     * Builds a new {@link ImmutableBalConfiguration ImmutableBalConfiguration}.
     * @return An immutable instance of BalConfiguration
     */
    public ImmutableBalConfiguration build() {
      return new ImmutableBalConfiguration(this);
    }

    private boolean isBalStateRootEnabledIsSet() {
      return (optBits & OPT_BIT_IS_BAL_STATE_ROOT_ENABLED) != 0;
    }

    private boolean isPerfectParallelizationEnabledIsSet() {
      return (optBits & OPT_BIT_IS_PERFECT_PARALLELIZATION_ENABLED) != 0;
    }

    private boolean isBalPreFetchReadingEnabledIsSet() {
      return (optBits & OPT_BIT_IS_BAL_PRE_FETCH_READING_ENABLED) != 0;
    }

    private boolean isBalPreFetchSortingEnabledIsSet() {
      return (optBits & OPT_BIT_IS_BAL_PRE_FETCH_SORTING_ENABLED) != 0;
    }

    private boolean shouldLogBalsOnMismatchIsSet() {
      return (optBits & OPT_BIT_SHOULD_LOG_BALS_ON_MISMATCH) != 0;
    }

    private boolean balPreFetchBatchSizeIsSet() {
      return (optBits & OPT_BIT_BAL_PRE_FETCH_BATCH_SIZE) != 0;
    }
  }
}
