package org.hyperledger.besu.ethereum.core;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Longs;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.plugin.services.TransactionSelectionService;
import org.hyperledger.besu.util.number.PositiveNumber;
import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link MiningConfiguration}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableMiningConfiguration.builder()}.
 */
@Generated(from = "MiningConfiguration", generator = "Immutables")
@SuppressWarnings({"all"})
@javax.annotation.processing.Generated("org.immutables.processor.ProxyProcessor")
public final class ImmutableMiningConfiguration extends MiningConfiguration {
  private final Integer maxBlobsPerBlock;
  private final PositiveNumber posBlockTxsSelectionMaxTime;
  private final PositiveNumber poaBlockTxsSelectionMaxTime;
  private final PositiveNumber pluginBlockTxsSelectionMaxTime;
  private final TransactionSelectionService transactionSelectionService;
  private final MutableRuntimeValues mutableRuntimeValues;
  private final MiningConfiguration.Unstable unstable;
  private final MiningConfiguration.MutableInitValues mutableInitValues;

  private ImmutableMiningConfiguration(Builder builder) {
    if (builder.maxBlobsPerBlockIsSet()) {
      initShim.maxBlobsPerBlock(builder.maxBlobsPerBlock);
    }
    if (builder.posBlockTxsSelectionMaxTime != null) {
      initShim.posBlockTxsSelectionMaxTime(builder.posBlockTxsSelectionMaxTime);
    }
    if (builder.poaBlockTxsSelectionMaxTime != null) {
      initShim.poaBlockTxsSelectionMaxTime(builder.poaBlockTxsSelectionMaxTime);
    }
    if (builder.pluginBlockTxsSelectionMaxTime != null) {
      initShim.pluginBlockTxsSelectionMaxTime(builder.pluginBlockTxsSelectionMaxTime);
    }
    if (builder.transactionSelectionService != null) {
      initShim.transactionSelectionService(builder.transactionSelectionService);
    }
    if (builder.mutableRuntimeValues != null) {
      initShim.mutableRuntimeValues(builder.mutableRuntimeValues);
    }
    if (builder.unstable != null) {
      initShim.unstable(builder.unstable);
    }
    if (builder.mutableInitValues != null) {
      initShim.mutableInitValues(builder.mutableInitValues);
    }
    this.maxBlobsPerBlock = initShim.getMaxBlobsPerBlock();
    this.posBlockTxsSelectionMaxTime = initShim.getPosBlockTxsSelectionMaxTime();
    this.poaBlockTxsSelectionMaxTime = initShim.getPoaBlockTxsSelectionMaxTime();
    this.pluginBlockTxsSelectionMaxTime = initShim.getPluginBlockTxsSelectionMaxTime();
    this.transactionSelectionService = initShim.getTransactionSelectionService();
    this.mutableRuntimeValues = initShim.getMutableRuntimeValues();
    this.unstable = initShim.getUnstable();
    this.mutableInitValues = initShim.getMutableInitValues();
    this.initShim = null;
  }

  private ImmutableMiningConfiguration(
      Integer maxBlobsPerBlock,
      PositiveNumber posBlockTxsSelectionMaxTime,
      PositiveNumber poaBlockTxsSelectionMaxTime,
      PositiveNumber pluginBlockTxsSelectionMaxTime,
      TransactionSelectionService transactionSelectionService,
      MutableRuntimeValues mutableRuntimeValues,
      MiningConfiguration.Unstable unstable,
      MiningConfiguration.MutableInitValues mutableInitValues) {
    this.maxBlobsPerBlock = maxBlobsPerBlock;
    this.posBlockTxsSelectionMaxTime = posBlockTxsSelectionMaxTime;
    this.poaBlockTxsSelectionMaxTime = poaBlockTxsSelectionMaxTime;
    this.pluginBlockTxsSelectionMaxTime = pluginBlockTxsSelectionMaxTime;
    this.transactionSelectionService = transactionSelectionService;
    this.mutableRuntimeValues = mutableRuntimeValues;
    this.unstable = unstable;
    this.mutableInitValues = mutableInitValues;
    this.initShim = null;
  }

  private static final byte STAGE_INITIALIZING = -1;
  private static final byte STAGE_UNINITIALIZED = 0;
  private static final byte STAGE_INITIALIZED = 1;
  // Resolves default values lazily during construction and detects initializer cycles.
  @SuppressWarnings("Immutable")
  private transient volatile InitShim initShim = new InitShim();

  @Generated(from = "MiningConfiguration", generator = "Immutables")
  private final class InitShim {
    private byte maxBlobsPerBlockBuildStage = STAGE_UNINITIALIZED;
    private Integer maxBlobsPerBlock;

    Integer getMaxBlobsPerBlock() {
      if (maxBlobsPerBlockBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (maxBlobsPerBlockBuildStage == STAGE_UNINITIALIZED) {
        maxBlobsPerBlockBuildStage = STAGE_INITIALIZING;
        OptionalInt computedValue = ImmutableMiningConfiguration.super.getMaxBlobsPerBlock();
        this.maxBlobsPerBlock = computedValue.isPresent() ? computedValue.getAsInt() : null;
        maxBlobsPerBlockBuildStage = STAGE_INITIALIZED;
      }
      return this.maxBlobsPerBlock;
    }

    void maxBlobsPerBlock(Integer maxBlobsPerBlock) {
      this.maxBlobsPerBlock = maxBlobsPerBlock;
      maxBlobsPerBlockBuildStage = STAGE_INITIALIZED;
    }

    private byte posBlockTxsSelectionMaxTimeBuildStage = STAGE_UNINITIALIZED;
    private PositiveNumber posBlockTxsSelectionMaxTime;

    PositiveNumber getPosBlockTxsSelectionMaxTime() {
      if (posBlockTxsSelectionMaxTimeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (posBlockTxsSelectionMaxTimeBuildStage == STAGE_UNINITIALIZED) {
        posBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZING;
        PositiveNumber computedValue = ImmutableMiningConfiguration.super.getPosBlockTxsSelectionMaxTime();
        this.posBlockTxsSelectionMaxTime = Objects.requireNonNull(computedValue, "posBlockTxsSelectionMaxTime");
        posBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZED;
      }
      return this.posBlockTxsSelectionMaxTime;
    }

    void posBlockTxsSelectionMaxTime(PositiveNumber posBlockTxsSelectionMaxTime) {
      this.posBlockTxsSelectionMaxTime = posBlockTxsSelectionMaxTime;
      posBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZED;
    }

    private byte poaBlockTxsSelectionMaxTimeBuildStage = STAGE_UNINITIALIZED;
    private PositiveNumber poaBlockTxsSelectionMaxTime;

    PositiveNumber getPoaBlockTxsSelectionMaxTime() {
      if (poaBlockTxsSelectionMaxTimeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (poaBlockTxsSelectionMaxTimeBuildStage == STAGE_UNINITIALIZED) {
        poaBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZING;
        PositiveNumber computedValue = ImmutableMiningConfiguration.super.getPoaBlockTxsSelectionMaxTime();
        this.poaBlockTxsSelectionMaxTime = Objects.requireNonNull(computedValue, "poaBlockTxsSelectionMaxTime");
        poaBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZED;
      }
      return this.poaBlockTxsSelectionMaxTime;
    }

    void poaBlockTxsSelectionMaxTime(PositiveNumber poaBlockTxsSelectionMaxTime) {
      this.poaBlockTxsSelectionMaxTime = poaBlockTxsSelectionMaxTime;
      poaBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZED;
    }

    private byte pluginBlockTxsSelectionMaxTimeBuildStage = STAGE_UNINITIALIZED;
    private PositiveNumber pluginBlockTxsSelectionMaxTime;

    PositiveNumber getPluginBlockTxsSelectionMaxTime() {
      if (pluginBlockTxsSelectionMaxTimeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (pluginBlockTxsSelectionMaxTimeBuildStage == STAGE_UNINITIALIZED) {
        pluginBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZING;
        PositiveNumber computedValue = ImmutableMiningConfiguration.super.getPluginBlockTxsSelectionMaxTime();
        this.pluginBlockTxsSelectionMaxTime = Objects.requireNonNull(computedValue, "pluginBlockTxsSelectionMaxTime");
        pluginBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZED;
      }
      return this.pluginBlockTxsSelectionMaxTime;
    }

    void pluginBlockTxsSelectionMaxTime(PositiveNumber pluginBlockTxsSelectionMaxTime) {
      this.pluginBlockTxsSelectionMaxTime = pluginBlockTxsSelectionMaxTime;
      pluginBlockTxsSelectionMaxTimeBuildStage = STAGE_INITIALIZED;
    }

    private byte transactionSelectionServiceBuildStage = STAGE_UNINITIALIZED;
    private TransactionSelectionService transactionSelectionService;

    TransactionSelectionService getTransactionSelectionService() {
      if (transactionSelectionServiceBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (transactionSelectionServiceBuildStage == STAGE_UNINITIALIZED) {
        transactionSelectionServiceBuildStage = STAGE_INITIALIZING;
        TransactionSelectionService computedValue = ImmutableMiningConfiguration.super.getTransactionSelectionService();
        this.transactionSelectionService = Objects.requireNonNull(computedValue, "transactionSelectionService");
        transactionSelectionServiceBuildStage = STAGE_INITIALIZED;
      }
      return this.transactionSelectionService;
    }

    void transactionSelectionService(TransactionSelectionService transactionSelectionService) {
      this.transactionSelectionService = transactionSelectionService;
      transactionSelectionServiceBuildStage = STAGE_INITIALIZED;
    }

    private byte mutableRuntimeValuesBuildStage = STAGE_UNINITIALIZED;
    private MutableRuntimeValues mutableRuntimeValues;

    MutableRuntimeValues getMutableRuntimeValues() {
      if (mutableRuntimeValuesBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (mutableRuntimeValuesBuildStage == STAGE_UNINITIALIZED) {
        mutableRuntimeValuesBuildStage = STAGE_INITIALIZING;
        MutableRuntimeValues computedValue = ImmutableMiningConfiguration.super.getMutableRuntimeValues();
        this.mutableRuntimeValues = Objects.requireNonNull(computedValue, "mutableRuntimeValues");
        mutableRuntimeValuesBuildStage = STAGE_INITIALIZED;
      }
      return this.mutableRuntimeValues;
    }

    void mutableRuntimeValues(MutableRuntimeValues mutableRuntimeValues) {
      this.mutableRuntimeValues = mutableRuntimeValues;
      mutableRuntimeValuesBuildStage = STAGE_INITIALIZED;
    }

    private byte unstableBuildStage = STAGE_UNINITIALIZED;
    private MiningConfiguration.Unstable unstable;

    MiningConfiguration.Unstable getUnstable() {
      if (unstableBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (unstableBuildStage == STAGE_UNINITIALIZED) {
        unstableBuildStage = STAGE_INITIALIZING;
        MiningConfiguration.Unstable computedValue = ImmutableMiningConfiguration.super.getUnstable();
        this.unstable = Objects.requireNonNull(computedValue, "unstable");
        unstableBuildStage = STAGE_INITIALIZED;
      }
      return this.unstable;
    }

    void unstable(MiningConfiguration.Unstable unstable) {
      this.unstable = unstable;
      unstableBuildStage = STAGE_INITIALIZED;
    }

    private byte mutableInitValuesBuildStage = STAGE_UNINITIALIZED;
    private MiningConfiguration.MutableInitValues mutableInitValues;

    MiningConfiguration.MutableInitValues getMutableInitValues() {
      if (mutableInitValuesBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (mutableInitValuesBuildStage == STAGE_UNINITIALIZED) {
        mutableInitValuesBuildStage = STAGE_INITIALIZING;
        MiningConfiguration.MutableInitValues computedValue = ImmutableMiningConfiguration.super.getMutableInitValues();
        this.mutableInitValues = Objects.requireNonNull(computedValue, "mutableInitValues");
        mutableInitValuesBuildStage = STAGE_INITIALIZED;
      }
      return this.mutableInitValues;
    }

    void mutableInitValues(MiningConfiguration.MutableInitValues mutableInitValues) {
      this.mutableInitValues = mutableInitValues;
      mutableInitValuesBuildStage = STAGE_INITIALIZED;
    }

    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (maxBlobsPerBlockBuildStage == STAGE_INITIALIZING) attributes.add("maxBlobsPerBlock");
      if (posBlockTxsSelectionMaxTimeBuildStage == STAGE_INITIALIZING) attributes.add("posBlockTxsSelectionMaxTime");
      if (poaBlockTxsSelectionMaxTimeBuildStage == STAGE_INITIALIZING) attributes.add("poaBlockTxsSelectionMaxTime");
      if (pluginBlockTxsSelectionMaxTimeBuildStage == STAGE_INITIALIZING) attributes.add("pluginBlockTxsSelectionMaxTime");
      if (transactionSelectionServiceBuildStage == STAGE_INITIALIZING) attributes.add("transactionSelectionService");
      if (mutableRuntimeValuesBuildStage == STAGE_INITIALIZING) attributes.add("mutableRuntimeValues");
      if (unstableBuildStage == STAGE_INITIALIZING) attributes.add("unstable");
      if (mutableInitValuesBuildStage == STAGE_INITIALIZING) attributes.add("mutableInitValues");
      return "Cannot build MiningConfiguration, attribute initializers form cycle " + attributes;
    }
  }

  @Override
  public OptionalInt getMaxBlobsPerBlock() {
    return maxBlobsPerBlock != null
        ? OptionalInt.of(maxBlobsPerBlock)
        : OptionalInt.empty();
  }

  @Override
  public PositiveNumber getPosBlockTxsSelectionMaxTime() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getPosBlockTxsSelectionMaxTime()
        : this.posBlockTxsSelectionMaxTime;
  }

  @Override
  public PositiveNumber getPoaBlockTxsSelectionMaxTime() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getPoaBlockTxsSelectionMaxTime()
        : this.poaBlockTxsSelectionMaxTime;
  }

  @Override
  public PositiveNumber getPluginBlockTxsSelectionMaxTime() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getPluginBlockTxsSelectionMaxTime()
        : this.pluginBlockTxsSelectionMaxTime;
  }

  @Override
  public TransactionSelectionService getTransactionSelectionService() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getTransactionSelectionService()
        : this.transactionSelectionService;
  }

  @Override
  protected MutableRuntimeValues getMutableRuntimeValues() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getMutableRuntimeValues()
        : this.mutableRuntimeValues;
  }

  @Override
  public MiningConfiguration.Unstable getUnstable() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getUnstable()
        : this.unstable;
  }

  @Override
  public MiningConfiguration.MutableInitValues getMutableInitValues() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getMutableInitValues()
        : this.mutableInitValues;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getMaxBlobsPerBlock() maxBlobsPerBlock} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for maxBlobsPerBlock
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withMaxBlobsPerBlock(int value) {
    Integer newValue = value;
    if (Objects.equals(this.maxBlobsPerBlock, newValue)) return this;
    return new ImmutableMiningConfiguration(
        newValue,
        this.posBlockTxsSelectionMaxTime,
        this.poaBlockTxsSelectionMaxTime,
        this.pluginBlockTxsSelectionMaxTime,
        this.transactionSelectionService,
        this.mutableRuntimeValues,
        this.unstable,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getMaxBlobsPerBlock() maxBlobsPerBlock} attribute.
   * An equals check used to prevent copying of the same value by returning {@code this}.
   * @param optional A value for maxBlobsPerBlock
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withMaxBlobsPerBlock(OptionalInt optional) {
    Integer value = optional.isPresent() ? optional.getAsInt() : null;
    if (Objects.equals(this.maxBlobsPerBlock, value)) return this;
    return new ImmutableMiningConfiguration(
        value,
        this.posBlockTxsSelectionMaxTime,
        this.poaBlockTxsSelectionMaxTime,
        this.pluginBlockTxsSelectionMaxTime,
        this.transactionSelectionService,
        this.mutableRuntimeValues,
        this.unstable,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getPosBlockTxsSelectionMaxTime() posBlockTxsSelectionMaxTime} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for posBlockTxsSelectionMaxTime
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withPosBlockTxsSelectionMaxTime(PositiveNumber value) {
    if (this.posBlockTxsSelectionMaxTime == value) return this;
    PositiveNumber newValue = Objects.requireNonNull(value, "posBlockTxsSelectionMaxTime");
    return new ImmutableMiningConfiguration(
        this.maxBlobsPerBlock,
        newValue,
        this.poaBlockTxsSelectionMaxTime,
        this.pluginBlockTxsSelectionMaxTime,
        this.transactionSelectionService,
        this.mutableRuntimeValues,
        this.unstable,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getPoaBlockTxsSelectionMaxTime() poaBlockTxsSelectionMaxTime} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for poaBlockTxsSelectionMaxTime
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withPoaBlockTxsSelectionMaxTime(PositiveNumber value) {
    if (this.poaBlockTxsSelectionMaxTime == value) return this;
    PositiveNumber newValue = Objects.requireNonNull(value, "poaBlockTxsSelectionMaxTime");
    return new ImmutableMiningConfiguration(
        this.maxBlobsPerBlock,
        this.posBlockTxsSelectionMaxTime,
        newValue,
        this.pluginBlockTxsSelectionMaxTime,
        this.transactionSelectionService,
        this.mutableRuntimeValues,
        this.unstable,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getPluginBlockTxsSelectionMaxTime() pluginBlockTxsSelectionMaxTime} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for pluginBlockTxsSelectionMaxTime
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withPluginBlockTxsSelectionMaxTime(PositiveNumber value) {
    if (this.pluginBlockTxsSelectionMaxTime == value) return this;
    PositiveNumber newValue = Objects.requireNonNull(value, "pluginBlockTxsSelectionMaxTime");
    return new ImmutableMiningConfiguration(
        this.maxBlobsPerBlock,
        this.posBlockTxsSelectionMaxTime,
        this.poaBlockTxsSelectionMaxTime,
        newValue,
        this.transactionSelectionService,
        this.mutableRuntimeValues,
        this.unstable,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getTransactionSelectionService() transactionSelectionService} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for transactionSelectionService
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withTransactionSelectionService(TransactionSelectionService value) {
    if (this.transactionSelectionService == value) return this;
    TransactionSelectionService newValue = Objects.requireNonNull(value, "transactionSelectionService");
    return new ImmutableMiningConfiguration(
        this.maxBlobsPerBlock,
        this.posBlockTxsSelectionMaxTime,
        this.poaBlockTxsSelectionMaxTime,
        this.pluginBlockTxsSelectionMaxTime,
        newValue,
        this.mutableRuntimeValues,
        this.unstable,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getMutableRuntimeValues() mutableRuntimeValues} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for mutableRuntimeValues
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withMutableRuntimeValues(MutableRuntimeValues value) {
    if (this.mutableRuntimeValues == value) return this;
    MutableRuntimeValues newValue = Objects.requireNonNull(value, "mutableRuntimeValues");
    return new ImmutableMiningConfiguration(
        this.maxBlobsPerBlock,
        this.posBlockTxsSelectionMaxTime,
        this.poaBlockTxsSelectionMaxTime,
        this.pluginBlockTxsSelectionMaxTime,
        this.transactionSelectionService,
        newValue,
        this.unstable,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getUnstable() unstable} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for unstable
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withUnstable(MiningConfiguration.Unstable value) {
    if (this.unstable == value) return this;
    MiningConfiguration.Unstable newValue = Objects.requireNonNull(value, "unstable");
    return new ImmutableMiningConfiguration(
        this.maxBlobsPerBlock,
        this.posBlockTxsSelectionMaxTime,
        this.poaBlockTxsSelectionMaxTime,
        this.pluginBlockTxsSelectionMaxTime,
        this.transactionSelectionService,
        this.mutableRuntimeValues,
        newValue,
        this.mutableInitValues);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link MiningConfiguration#getMutableInitValues() mutableInitValues} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for mutableInitValues
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableMiningConfiguration withMutableInitValues(MiningConfiguration.MutableInitValues value) {
    if (this.mutableInitValues == value) return this;
    MiningConfiguration.MutableInitValues newValue = Objects.requireNonNull(value, "mutableInitValues");
    return new ImmutableMiningConfiguration(
        this.maxBlobsPerBlock,
        this.posBlockTxsSelectionMaxTime,
        this.poaBlockTxsSelectionMaxTime,
        this.pluginBlockTxsSelectionMaxTime,
        this.transactionSelectionService,
        this.mutableRuntimeValues,
        this.unstable,
        newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableMiningConfiguration} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableMiningConfiguration
        && equalsByValue((ImmutableMiningConfiguration) another);
  }

  private boolean equalsByValue(ImmutableMiningConfiguration another) {
    return Objects.equals(maxBlobsPerBlock, another.maxBlobsPerBlock)
        && posBlockTxsSelectionMaxTime.equals(another.posBlockTxsSelectionMaxTime)
        && poaBlockTxsSelectionMaxTime.equals(another.poaBlockTxsSelectionMaxTime)
        && pluginBlockTxsSelectionMaxTime.equals(another.pluginBlockTxsSelectionMaxTime)
        && transactionSelectionService.equals(another.transactionSelectionService)
        && mutableRuntimeValues.equals(another.mutableRuntimeValues)
        && unstable.equals(another.unstable)
        && mutableInitValues.equals(another.mutableInitValues);
  }

  /**
   * Computes a hash code from attributes: {@code maxBlobsPerBlock}, {@code posBlockTxsSelectionMaxTime}, {@code poaBlockTxsSelectionMaxTime}, {@code pluginBlockTxsSelectionMaxTime}, {@code transactionSelectionService}, {@code mutableRuntimeValues}, {@code unstable}, {@code mutableInitValues}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Objects.hashCode(maxBlobsPerBlock);
    h += (h << 5) + posBlockTxsSelectionMaxTime.hashCode();
    h += (h << 5) + poaBlockTxsSelectionMaxTime.hashCode();
    h += (h << 5) + pluginBlockTxsSelectionMaxTime.hashCode();
    h += (h << 5) + transactionSelectionService.hashCode();
    h += (h << 5) + mutableRuntimeValues.hashCode();
    h += (h << 5) + unstable.hashCode();
    h += (h << 5) + mutableInitValues.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code MiningConfiguration} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("MiningConfiguration")
        .omitNullValues()
        .add("maxBlobsPerBlock", maxBlobsPerBlock)
        .add("posBlockTxsSelectionMaxTime", posBlockTxsSelectionMaxTime)
        .add("poaBlockTxsSelectionMaxTime", poaBlockTxsSelectionMaxTime)
        .add("pluginBlockTxsSelectionMaxTime", pluginBlockTxsSelectionMaxTime)
        .add("transactionSelectionService", transactionSelectionService)
        .add("mutableRuntimeValues", mutableRuntimeValues)
        .add("unstable", unstable)
        .add("mutableInitValues", mutableInitValues)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link MiningConfiguration} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable MiningConfiguration instance
   */
  public static ImmutableMiningConfiguration copyOf(MiningConfiguration instance) {
    if (instance instanceof ImmutableMiningConfiguration) {
      return (ImmutableMiningConfiguration) instance;
    }
    return ImmutableMiningConfiguration.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableMiningConfiguration ImmutableMiningConfiguration}.
   * <pre>
   * ImmutableMiningConfiguration.builder()
   *    .maxBlobsPerBlock(int) // optional {@link MiningConfiguration#getMaxBlobsPerBlock() maxBlobsPerBlock}
   *    .posBlockTxsSelectionMaxTime(org.hyperledger.besu.util.number.PositiveNumber) // optional {@link MiningConfiguration#getPosBlockTxsSelectionMaxTime() posBlockTxsSelectionMaxTime}
   *    .poaBlockTxsSelectionMaxTime(org.hyperledger.besu.util.number.PositiveNumber) // optional {@link MiningConfiguration#getPoaBlockTxsSelectionMaxTime() poaBlockTxsSelectionMaxTime}
   *    .pluginBlockTxsSelectionMaxTime(org.hyperledger.besu.util.number.PositiveNumber) // optional {@link MiningConfiguration#getPluginBlockTxsSelectionMaxTime() pluginBlockTxsSelectionMaxTime}
   *    .transactionSelectionService(org.hyperledger.besu.plugin.services.TransactionSelectionService) // optional {@link MiningConfiguration#getTransactionSelectionService() transactionSelectionService}
   *    .mutableRuntimeValues(org.hyperledger.besu.ethereum.core.MiningConfiguration.MutableRuntimeValues) // optional {@link MiningConfiguration#getMutableRuntimeValues() mutableRuntimeValues}
   *    .unstable(org.hyperledger.besu.ethereum.core.MiningConfiguration.Unstable) // optional {@link MiningConfiguration#getUnstable() unstable}
   *    .mutableInitValues(org.hyperledger.besu.ethereum.core.MiningConfiguration.MutableInitValues) // optional {@link MiningConfiguration#getMutableInitValues() mutableInitValues}
   *    .build();
   * </pre>
   * @return A new ImmutableMiningConfiguration builder
   */
  public static ImmutableMiningConfiguration.Builder builder() {
    return new ImmutableMiningConfiguration.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableMiningConfiguration ImmutableMiningConfiguration}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "MiningConfiguration", generator = "Immutables")
  public static final class Builder {
    @SuppressWarnings("Immutable")
    private static final long OPT_BIT_MAX_BLOBS_PER_BLOCK = 0x1L;
    private long optBits;

    private Integer maxBlobsPerBlock;
    private PositiveNumber posBlockTxsSelectionMaxTime;
    private PositiveNumber poaBlockTxsSelectionMaxTime;
    private PositiveNumber pluginBlockTxsSelectionMaxTime;
    private TransactionSelectionService transactionSelectionService;
    private MutableRuntimeValues mutableRuntimeValues;
    private MiningConfiguration.Unstable unstable;
    private MiningConfiguration.MutableInitValues mutableInitValues;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code MiningConfiguration} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(MiningConfiguration instance) {
      Objects.requireNonNull(instance, "instance");
      OptionalInt maxBlobsPerBlockOptional = instance.getMaxBlobsPerBlock();
      if (maxBlobsPerBlockOptional.isPresent()) {
        maxBlobsPerBlock(maxBlobsPerBlockOptional);
      }
      posBlockTxsSelectionMaxTime(instance.getPosBlockTxsSelectionMaxTime());
      poaBlockTxsSelectionMaxTime(instance.getPoaBlockTxsSelectionMaxTime());
      pluginBlockTxsSelectionMaxTime(instance.getPluginBlockTxsSelectionMaxTime());
      transactionSelectionService(instance.getTransactionSelectionService());
      mutableRuntimeValues(instance.getMutableRuntimeValues());
      unstable(instance.getUnstable());
      mutableInitValues(instance.getMutableInitValues());
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getMaxBlobsPerBlock() maxBlobsPerBlock} attribute.
     * @param maxBlobsPerBlock The value for maxBlobsPerBlock
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder maxBlobsPerBlock(int maxBlobsPerBlock) {
      this.maxBlobsPerBlock = maxBlobsPerBlock;
      optBits |= OPT_BIT_MAX_BLOBS_PER_BLOCK;
      return this;
    }

    /**
     * Initializes the optional value {@link MiningConfiguration#getMaxBlobsPerBlock() maxBlobsPerBlock} to maxBlobsPerBlock.
     * @param maxBlobsPerBlock The value for maxBlobsPerBlock
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder maxBlobsPerBlock(OptionalInt maxBlobsPerBlock) {
      this.maxBlobsPerBlock = maxBlobsPerBlock.isPresent() ? maxBlobsPerBlock.getAsInt() : null;
      optBits |= OPT_BIT_MAX_BLOBS_PER_BLOCK;
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getPosBlockTxsSelectionMaxTime() posBlockTxsSelectionMaxTime} attribute.
     * @param posBlockTxsSelectionMaxTime The value for posBlockTxsSelectionMaxTime 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder posBlockTxsSelectionMaxTime(PositiveNumber posBlockTxsSelectionMaxTime) {
      this.posBlockTxsSelectionMaxTime = Objects.requireNonNull(posBlockTxsSelectionMaxTime, "posBlockTxsSelectionMaxTime");
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getPoaBlockTxsSelectionMaxTime() poaBlockTxsSelectionMaxTime} attribute.
     * @param poaBlockTxsSelectionMaxTime The value for poaBlockTxsSelectionMaxTime 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder poaBlockTxsSelectionMaxTime(PositiveNumber poaBlockTxsSelectionMaxTime) {
      this.poaBlockTxsSelectionMaxTime = Objects.requireNonNull(poaBlockTxsSelectionMaxTime, "poaBlockTxsSelectionMaxTime");
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getPluginBlockTxsSelectionMaxTime() pluginBlockTxsSelectionMaxTime} attribute.
     * @param pluginBlockTxsSelectionMaxTime The value for pluginBlockTxsSelectionMaxTime 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder pluginBlockTxsSelectionMaxTime(PositiveNumber pluginBlockTxsSelectionMaxTime) {
      this.pluginBlockTxsSelectionMaxTime = Objects.requireNonNull(pluginBlockTxsSelectionMaxTime, "pluginBlockTxsSelectionMaxTime");
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getTransactionSelectionService() transactionSelectionService} attribute.
     * @param transactionSelectionService The value for transactionSelectionService 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder transactionSelectionService(TransactionSelectionService transactionSelectionService) {
      this.transactionSelectionService = Objects.requireNonNull(transactionSelectionService, "transactionSelectionService");
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getMutableRuntimeValues() mutableRuntimeValues} attribute.
     * @param mutableRuntimeValues The value for mutableRuntimeValues 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder mutableRuntimeValues(MutableRuntimeValues mutableRuntimeValues) {
      this.mutableRuntimeValues = Objects.requireNonNull(mutableRuntimeValues, "mutableRuntimeValues");
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getUnstable() unstable} attribute.
     * @param unstable The value for unstable 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder unstable(MiningConfiguration.Unstable unstable) {
      this.unstable = Objects.requireNonNull(unstable, "unstable");
      return this;
    }

    /**
     * Initializes the value for the {@link MiningConfiguration#getMutableInitValues() mutableInitValues} attribute.
     * @param mutableInitValues The value for mutableInitValues 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder mutableInitValues(MiningConfiguration.MutableInitValues mutableInitValues) {
      this.mutableInitValues = Objects.requireNonNull(mutableInitValues, "mutableInitValues");
      return this;
    }

    /**
     * Builds a new {@link ImmutableMiningConfiguration ImmutableMiningConfiguration}.
     * @return An immutable instance of MiningConfiguration
     */
    public ImmutableMiningConfiguration build() {
      return new ImmutableMiningConfiguration(this);
    }

    private boolean maxBlobsPerBlockIsSet() {
      return (optBits & OPT_BIT_MAX_BLOBS_PER_BLOCK) != 0;
    }
  }

  @Generated(from = "MiningConfiguration.MutableInitValues", generator = "Immutables")
  public static final class MutableInitValues implements MiningConfiguration.MutableInitValues {
    private final boolean isMiningEnabled;
    private final Bytes extraData;
    private final Wei minTransactionGasPrice;
    private final Wei minPriorityFeePerGas;
    private final Integer maxBlobsPerTransaction;
    private final Integer blockPeriodSeconds;
    private final Integer emptyBlockPeriodSeconds;
    private final Address coinbase;
    private final Long targetGasLimit;

    private MutableInitValues(Builder builder) {
      this.maxBlobsPerTransaction = builder.maxBlobsPerTransaction;
      this.blockPeriodSeconds = builder.blockPeriodSeconds;
      this.emptyBlockPeriodSeconds = builder.emptyBlockPeriodSeconds;
      this.coinbase = builder.coinbase;
      this.targetGasLimit = builder.targetGasLimit;
      if (builder.isMiningEnabledIsSet()) {
        initShim.isMiningEnabled(builder.isMiningEnabled);
      }
      if (builder.extraData != null) {
        initShim.extraData(builder.extraData);
      }
      if (builder.minTransactionGasPrice != null) {
        initShim.minTransactionGasPrice(builder.minTransactionGasPrice);
      }
      if (builder.minPriorityFeePerGas != null) {
        initShim.minPriorityFeePerGas(builder.minPriorityFeePerGas);
      }
      this.isMiningEnabled = initShim.isMiningEnabled();
      this.extraData = initShim.getExtraData();
      this.minTransactionGasPrice = initShim.getMinTransactionGasPrice();
      this.minPriorityFeePerGas = initShim.getMinPriorityFeePerGas();
      this.initShim = null;
    }

    private MutableInitValues(
        boolean isMiningEnabled,
        Bytes extraData,
        Wei minTransactionGasPrice,
        Wei minPriorityFeePerGas,
        Integer maxBlobsPerTransaction,
        Integer blockPeriodSeconds,
        Integer emptyBlockPeriodSeconds,
        Address coinbase,
        Long targetGasLimit) {
      this.isMiningEnabled = isMiningEnabled;
      this.extraData = extraData;
      this.minTransactionGasPrice = minTransactionGasPrice;
      this.minPriorityFeePerGas = minPriorityFeePerGas;
      this.maxBlobsPerTransaction = maxBlobsPerTransaction;
      this.blockPeriodSeconds = blockPeriodSeconds;
      this.emptyBlockPeriodSeconds = emptyBlockPeriodSeconds;
      this.coinbase = coinbase;
      this.targetGasLimit = targetGasLimit;
      this.initShim = null;
    }

    private static final byte STAGE_INITIALIZING = -1;
    private static final byte STAGE_UNINITIALIZED = 0;
    private static final byte STAGE_INITIALIZED = 1;
    @SuppressWarnings("Immutable")
    private transient volatile InitShim initShim = new InitShim();

    @Generated(from = "MiningConfiguration.MutableInitValues", generator = "Immutables")
    private final class InitShim {
      private byte isMiningEnabledBuildStage = STAGE_UNINITIALIZED;
      private boolean isMiningEnabled;

      boolean isMiningEnabled() {
        if (isMiningEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (isMiningEnabledBuildStage == STAGE_UNINITIALIZED) {
          isMiningEnabledBuildStage = STAGE_INITIALIZING;
          boolean computedValue = MutableInitValues.this.isMiningEnabledInitialize();
          this.isMiningEnabled = computedValue;
          isMiningEnabledBuildStage = STAGE_INITIALIZED;
        }
        return this.isMiningEnabled;
      }

      void isMiningEnabled(boolean isMiningEnabled) {
        this.isMiningEnabled = isMiningEnabled;
        isMiningEnabledBuildStage = STAGE_INITIALIZED;
      }

      private byte extraDataBuildStage = STAGE_UNINITIALIZED;
      private Bytes extraData;

      Bytes getExtraData() {
        if (extraDataBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (extraDataBuildStage == STAGE_UNINITIALIZED) {
          extraDataBuildStage = STAGE_INITIALIZING;
          Bytes computedValue = MutableInitValues.this.getExtraDataInitialize();
          this.extraData = Objects.requireNonNull(computedValue, "extraData");
          extraDataBuildStage = STAGE_INITIALIZED;
        }
        return this.extraData;
      }

      void extraData(Bytes extraData) {
        this.extraData = extraData;
        extraDataBuildStage = STAGE_INITIALIZED;
      }

      private byte minTransactionGasPriceBuildStage = STAGE_UNINITIALIZED;
      private Wei minTransactionGasPrice;

      Wei getMinTransactionGasPrice() {
        if (minTransactionGasPriceBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (minTransactionGasPriceBuildStage == STAGE_UNINITIALIZED) {
          minTransactionGasPriceBuildStage = STAGE_INITIALIZING;
          Wei computedValue = MutableInitValues.this.getMinTransactionGasPriceInitialize();
          this.minTransactionGasPrice = Objects.requireNonNull(computedValue, "minTransactionGasPrice");
          minTransactionGasPriceBuildStage = STAGE_INITIALIZED;
        }
        return this.minTransactionGasPrice;
      }

      void minTransactionGasPrice(Wei minTransactionGasPrice) {
        this.minTransactionGasPrice = minTransactionGasPrice;
        minTransactionGasPriceBuildStage = STAGE_INITIALIZED;
      }

      private byte minPriorityFeePerGasBuildStage = STAGE_UNINITIALIZED;
      private Wei minPriorityFeePerGas;

      Wei getMinPriorityFeePerGas() {
        if (minPriorityFeePerGasBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (minPriorityFeePerGasBuildStage == STAGE_UNINITIALIZED) {
          minPriorityFeePerGasBuildStage = STAGE_INITIALIZING;
          Wei computedValue = MutableInitValues.this.getMinPriorityFeePerGasInitialize();
          this.minPriorityFeePerGas = Objects.requireNonNull(computedValue, "minPriorityFeePerGas");
          minPriorityFeePerGasBuildStage = STAGE_INITIALIZED;
        }
        return this.minPriorityFeePerGas;
      }

      void minPriorityFeePerGas(Wei minPriorityFeePerGas) {
        this.minPriorityFeePerGas = minPriorityFeePerGas;
        minPriorityFeePerGasBuildStage = STAGE_INITIALIZED;
      }

      private String formatInitCycleMessage() {
        List<String> attributes = new ArrayList<>();
        if (isMiningEnabledBuildStage == STAGE_INITIALIZING) attributes.add("isMiningEnabled");
        if (extraDataBuildStage == STAGE_INITIALIZING) attributes.add("extraData");
        if (minTransactionGasPriceBuildStage == STAGE_INITIALIZING) attributes.add("minTransactionGasPrice");
        if (minPriorityFeePerGasBuildStage == STAGE_INITIALIZING) attributes.add("minPriorityFeePerGas");
        return "Cannot build MutableInitValues, attribute initializers form cycle " + attributes;
      }
    }

    private boolean isMiningEnabledInitialize() {
      return MiningConfiguration.MutableInitValues.super.isMiningEnabled();
    }

    private Bytes getExtraDataInitialize() {
      return MiningConfiguration.MutableInitValues.super.getExtraData();
    }

    private Wei getMinTransactionGasPriceInitialize() {
      return MiningConfiguration.MutableInitValues.super.getMinTransactionGasPrice();
    }

    private Wei getMinPriorityFeePerGasInitialize() {
      return MiningConfiguration.MutableInitValues.super.getMinPriorityFeePerGas();
    }

    @Override
    public boolean isMiningEnabled() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.isMiningEnabled()
          : this.isMiningEnabled;
    }

    @Override
    public Bytes getExtraData() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getExtraData()
          : this.extraData;
    }

    @Override
    public Wei getMinTransactionGasPrice() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getMinTransactionGasPrice()
          : this.minTransactionGasPrice;
    }

    @Override
    public Wei getMinPriorityFeePerGas() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getMinPriorityFeePerGas()
          : this.minPriorityFeePerGas;
    }

    @Override
    public OptionalInt getMaxBlobsPerTransaction() {
      return maxBlobsPerTransaction != null
          ? OptionalInt.of(maxBlobsPerTransaction)
          : OptionalInt.empty();
    }

    @Override
    public OptionalInt getBlockPeriodSeconds() {
      return blockPeriodSeconds != null
          ? OptionalInt.of(blockPeriodSeconds)
          : OptionalInt.empty();
    }

    @Override
    public OptionalInt getEmptyBlockPeriodSeconds() {
      return emptyBlockPeriodSeconds != null
          ? OptionalInt.of(emptyBlockPeriodSeconds)
          : OptionalInt.empty();
    }

    @Override
    public Optional<Address> getCoinbase() {
      return Optional.ofNullable(coinbase);
    }

    @Override
    public OptionalLong getTargetGasLimit() {
      return targetGasLimit != null
          ? OptionalLong.of(targetGasLimit)
          : OptionalLong.empty();
    }

    /**
     * Copy the current immutable object by setting a value for the {@link MutableInitValues#isMiningEnabled() isMiningEnabled} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for isMiningEnabled
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withIsMiningEnabled(boolean value) {
      if (this.isMiningEnabled == value) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          value,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link MutableInitValues#getExtraData() extraData} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for extraData
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withExtraData(Bytes value) {
      if (this.extraData == value) return this;
      Bytes newValue = Objects.requireNonNull(value, "extraData");
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          newValue,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link MutableInitValues#getMinTransactionGasPrice() minTransactionGasPrice} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for minTransactionGasPrice
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withMinTransactionGasPrice(Wei value) {
      if (this.minTransactionGasPrice == value) return this;
      Wei newValue = Objects.requireNonNull(value, "minTransactionGasPrice");
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          newValue,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link MutableInitValues#getMinPriorityFeePerGas() minPriorityFeePerGas} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for minPriorityFeePerGas
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withMinPriorityFeePerGas(Wei value) {
      if (this.minPriorityFeePerGas == value) return this;
      Wei newValue = Objects.requireNonNull(value, "minPriorityFeePerGas");
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          newValue,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getMaxBlobsPerTransaction() maxBlobsPerTransaction} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param value A value for maxBlobsPerTransaction
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withMaxBlobsPerTransaction(int value) {
      Integer newValue = value;
      if (Objects.equals(this.maxBlobsPerTransaction, newValue)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          newValue,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getMaxBlobsPerTransaction() maxBlobsPerTransaction} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param optional A value for maxBlobsPerTransaction
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withMaxBlobsPerTransaction(OptionalInt optional) {
      Integer value = optional.isPresent() ? optional.getAsInt() : null;
      if (Objects.equals(this.maxBlobsPerTransaction, value)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          value,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getBlockPeriodSeconds() blockPeriodSeconds} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param value A value for blockPeriodSeconds
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withBlockPeriodSeconds(int value) {
      Integer newValue = value;
      if (Objects.equals(this.blockPeriodSeconds, newValue)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          newValue,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getBlockPeriodSeconds() blockPeriodSeconds} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param optional A value for blockPeriodSeconds
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withBlockPeriodSeconds(OptionalInt optional) {
      Integer value = optional.isPresent() ? optional.getAsInt() : null;
      if (Objects.equals(this.blockPeriodSeconds, value)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          value,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getEmptyBlockPeriodSeconds() emptyBlockPeriodSeconds} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param value A value for emptyBlockPeriodSeconds
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withEmptyBlockPeriodSeconds(int value) {
      Integer newValue = value;
      if (Objects.equals(this.emptyBlockPeriodSeconds, newValue)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          newValue,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getEmptyBlockPeriodSeconds() emptyBlockPeriodSeconds} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param optional A value for emptyBlockPeriodSeconds
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withEmptyBlockPeriodSeconds(OptionalInt optional) {
      Integer value = optional.isPresent() ? optional.getAsInt() : null;
      if (Objects.equals(this.emptyBlockPeriodSeconds, value)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          value,
          this.coinbase,
          this.targetGasLimit);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link MutableInitValues#getCoinbase() coinbase} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for coinbase
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withCoinbase(Address value) {
      Address newValue = Objects.requireNonNull(value, "coinbase");
      if (this.coinbase == newValue) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          newValue,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting an optional value for the {@link MutableInitValues#getCoinbase() coinbase} attribute.
     * A shallow reference equality check is used on unboxed optional value to prevent copying of the same value by returning {@code this}.
     * @param optional A value for coinbase
     * @return A modified copy of {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withCoinbase(Optional<? extends Address> optional) {
      Address value = optional.orElse(null);
      if (this.coinbase == value) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          value,
          this.targetGasLimit);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getTargetGasLimit() targetGasLimit} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param value A value for targetGasLimit
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withTargetGasLimit(long value) {
      Long newValue = value;
      if (Objects.equals(this.targetGasLimit, newValue)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          newValue);
    }

    /**
     * Copies the current immutable object by setting a value for the {@link MutableInitValues#getTargetGasLimit() targetGasLimit} attribute.
     * An equals check used to prevent copying of the same value by returning {@code this}.
     * @param optional A value for targetGasLimit
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.MutableInitValues withTargetGasLimit(OptionalLong optional) {
      Long value = optional.isPresent() ? optional.getAsLong() : null;
      if (Objects.equals(this.targetGasLimit, value)) return this;
      return new ImmutableMiningConfiguration.MutableInitValues(
          this.isMiningEnabled,
          this.extraData,
          this.minTransactionGasPrice,
          this.minPriorityFeePerGas,
          this.maxBlobsPerTransaction,
          this.blockPeriodSeconds,
          this.emptyBlockPeriodSeconds,
          this.coinbase,
          value);
    }

    /**
     * This instance is equal to all instances of {@code MutableInitValues} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      return another instanceof ImmutableMiningConfiguration.MutableInitValues
          && equalsByValue((ImmutableMiningConfiguration.MutableInitValues) another);
    }

    private boolean equalsByValue(ImmutableMiningConfiguration.MutableInitValues another) {
      return isMiningEnabled == another.isMiningEnabled
          && extraData.equals(another.extraData)
          && minTransactionGasPrice.equals(another.minTransactionGasPrice)
          && minPriorityFeePerGas.equals(another.minPriorityFeePerGas)
          && Objects.equals(maxBlobsPerTransaction, another.maxBlobsPerTransaction)
          && Objects.equals(blockPeriodSeconds, another.blockPeriodSeconds)
          && Objects.equals(emptyBlockPeriodSeconds, another.emptyBlockPeriodSeconds)
          && Objects.equals(coinbase, another.coinbase)
          && Objects.equals(targetGasLimit, another.targetGasLimit);
    }

    /**
     * Computes a hash code from attributes: {@code isMiningEnabled}, {@code extraData}, {@code minTransactionGasPrice}, {@code minPriorityFeePerGas}, {@code maxBlobsPerTransaction}, {@code blockPeriodSeconds}, {@code emptyBlockPeriodSeconds}, {@code coinbase}, {@code targetGasLimit}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      int h = 5381;
      h += (h << 5) + Booleans.hashCode(isMiningEnabled);
      h += (h << 5) + extraData.hashCode();
      h += (h << 5) + minTransactionGasPrice.hashCode();
      h += (h << 5) + minPriorityFeePerGas.hashCode();
      h += (h << 5) + Objects.hashCode(maxBlobsPerTransaction);
      h += (h << 5) + Objects.hashCode(blockPeriodSeconds);
      h += (h << 5) + Objects.hashCode(emptyBlockPeriodSeconds);
      h += (h << 5) + Objects.hashCode(coinbase);
      h += (h << 5) + Objects.hashCode(targetGasLimit);
      return h;
    }

    /**
     * Prints the immutable value {@code MutableInitValues} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      return MoreObjects.toStringHelper("MutableInitValues")
          .omitNullValues()
          .add("isMiningEnabled", isMiningEnabled)
          .add("extraData", extraData)
          .add("minTransactionGasPrice", minTransactionGasPrice)
          .add("minPriorityFeePerGas", minPriorityFeePerGas)
          .add("maxBlobsPerTransaction", maxBlobsPerTransaction)
          .add("blockPeriodSeconds", blockPeriodSeconds)
          .add("emptyBlockPeriodSeconds", emptyBlockPeriodSeconds)
          .add("coinbase", coinbase)
          .add("targetGasLimit", targetGasLimit)
          .toString();
    }

    /**
     * Creates an immutable copy of a {@link MiningConfiguration.MutableInitValues} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable MutableInitValues instance
     */
    public static ImmutableMiningConfiguration.MutableInitValues copyOf(MiningConfiguration.MutableInitValues instance) {
      if (instance instanceof ImmutableMiningConfiguration.MutableInitValues) {
        return (ImmutableMiningConfiguration.MutableInitValues) instance;
      }
      return ImmutableMiningConfiguration.MutableInitValues.builder()
          .from(instance)
          .build();
    }

    /**
     * Creates a builder for {@link ImmutableMiningConfiguration.MutableInitValues MutableInitValues}.
     * <pre>
     * ImmutableMiningConfiguration.MutableInitValues.builder()
     *    .isMiningEnabled(boolean) // optional {@link MutableInitValues#isMiningEnabled() isMiningEnabled}
     *    .extraData(org.apache.tuweni.bytes.Bytes) // optional {@link MutableInitValues#getExtraData() extraData}
     *    .minTransactionGasPrice(org.hyperledger.besu.datatypes.Wei) // optional {@link MutableInitValues#getMinTransactionGasPrice() minTransactionGasPrice}
     *    .minPriorityFeePerGas(org.hyperledger.besu.datatypes.Wei) // optional {@link MutableInitValues#getMinPriorityFeePerGas() minPriorityFeePerGas}
     *    .maxBlobsPerTransaction(int) // optional {@link MutableInitValues#getMaxBlobsPerTransaction() maxBlobsPerTransaction}
     *    .blockPeriodSeconds(int) // optional {@link MutableInitValues#getBlockPeriodSeconds() blockPeriodSeconds}
     *    .emptyBlockPeriodSeconds(int) // optional {@link MutableInitValues#getEmptyBlockPeriodSeconds() emptyBlockPeriodSeconds}
     *    .coinbase(org.hyperledger.besu.datatypes.Address) // optional {@link MutableInitValues#getCoinbase() coinbase}
     *    .targetGasLimit(long) // optional {@link MutableInitValues#getTargetGasLimit() targetGasLimit}
     *    .build();
     * </pre>
     * @return A new MutableInitValues builder
     */
    public static ImmutableMiningConfiguration.MutableInitValues.Builder builder() {
      return new ImmutableMiningConfiguration.MutableInitValues.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableMiningConfiguration.MutableInitValues MutableInitValues}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @Generated(from = "MiningConfiguration.MutableInitValues", generator = "Immutables")
    public static final class Builder {
      @SuppressWarnings("Immutable")
      private static final long OPT_BIT_IS_MINING_ENABLED = 0x1L;
      private long optBits;

      private boolean isMiningEnabled;
      private Bytes extraData;
      private Wei minTransactionGasPrice;
      private Wei minPriorityFeePerGas;
      private Integer maxBlobsPerTransaction;
      private Integer blockPeriodSeconds;
      private Integer emptyBlockPeriodSeconds;
      private Address coinbase;
      private Long targetGasLimit;

      private Builder() {
      }

      /**
       * Fill a builder with attribute values from the provided {@code MutableInitValues} instance.
       * Regular attribute values will be replaced with those from the given instance.
       * Absent optional values will not replace present values.
       * @param instance The instance from which to copy values
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder from(MiningConfiguration.MutableInitValues instance) {
        Objects.requireNonNull(instance, "instance");
        isMiningEnabled(instance.isMiningEnabled());
        extraData(instance.getExtraData());
        minTransactionGasPrice(instance.getMinTransactionGasPrice());
        minPriorityFeePerGas(instance.getMinPriorityFeePerGas());
        OptionalInt maxBlobsPerTransactionOptional = instance.getMaxBlobsPerTransaction();
        if (maxBlobsPerTransactionOptional.isPresent()) {
          maxBlobsPerTransaction(maxBlobsPerTransactionOptional);
        }
        OptionalInt blockPeriodSecondsOptional = instance.getBlockPeriodSeconds();
        if (blockPeriodSecondsOptional.isPresent()) {
          blockPeriodSeconds(blockPeriodSecondsOptional);
        }
        OptionalInt emptyBlockPeriodSecondsOptional = instance.getEmptyBlockPeriodSeconds();
        if (emptyBlockPeriodSecondsOptional.isPresent()) {
          emptyBlockPeriodSeconds(emptyBlockPeriodSecondsOptional);
        }
        Optional<Address> coinbaseOptional = instance.getCoinbase();
        if (coinbaseOptional.isPresent()) {
          coinbase(coinbaseOptional);
        }
        OptionalLong targetGasLimitOptional = instance.getTargetGasLimit();
        if (targetGasLimitOptional.isPresent()) {
          targetGasLimit(targetGasLimitOptional);
        }
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#isMiningEnabled() isMiningEnabled} attribute.
       * @param isMiningEnabled The value for isMiningEnabled 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder isMiningEnabled(boolean isMiningEnabled) {
        this.isMiningEnabled = isMiningEnabled;
        optBits |= OPT_BIT_IS_MINING_ENABLED;
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getExtraData() extraData} attribute.
       * @param extraData The value for extraData 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder extraData(Bytes extraData) {
        this.extraData = Objects.requireNonNull(extraData, "extraData");
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getMinTransactionGasPrice() minTransactionGasPrice} attribute.
       * @param minTransactionGasPrice The value for minTransactionGasPrice 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder minTransactionGasPrice(Wei minTransactionGasPrice) {
        this.minTransactionGasPrice = Objects.requireNonNull(minTransactionGasPrice, "minTransactionGasPrice");
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getMinPriorityFeePerGas() minPriorityFeePerGas} attribute.
       * @param minPriorityFeePerGas The value for minPriorityFeePerGas 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder minPriorityFeePerGas(Wei minPriorityFeePerGas) {
        this.minPriorityFeePerGas = Objects.requireNonNull(minPriorityFeePerGas, "minPriorityFeePerGas");
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getMaxBlobsPerTransaction() maxBlobsPerTransaction} attribute.
       * @param maxBlobsPerTransaction The value for maxBlobsPerTransaction
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder maxBlobsPerTransaction(int maxBlobsPerTransaction) {
        this.maxBlobsPerTransaction = maxBlobsPerTransaction;
        return this;
      }

      /**
       * Initializes the optional value {@link MutableInitValues#getMaxBlobsPerTransaction() maxBlobsPerTransaction} to maxBlobsPerTransaction.
       * @param maxBlobsPerTransaction The value for maxBlobsPerTransaction
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder maxBlobsPerTransaction(OptionalInt maxBlobsPerTransaction) {
        this.maxBlobsPerTransaction = maxBlobsPerTransaction.isPresent() ? maxBlobsPerTransaction.getAsInt() : null;
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getBlockPeriodSeconds() blockPeriodSeconds} attribute.
       * @param blockPeriodSeconds The value for blockPeriodSeconds
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder blockPeriodSeconds(int blockPeriodSeconds) {
        this.blockPeriodSeconds = blockPeriodSeconds;
        return this;
      }

      /**
       * Initializes the optional value {@link MutableInitValues#getBlockPeriodSeconds() blockPeriodSeconds} to blockPeriodSeconds.
       * @param blockPeriodSeconds The value for blockPeriodSeconds
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder blockPeriodSeconds(OptionalInt blockPeriodSeconds) {
        this.blockPeriodSeconds = blockPeriodSeconds.isPresent() ? blockPeriodSeconds.getAsInt() : null;
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getEmptyBlockPeriodSeconds() emptyBlockPeriodSeconds} attribute.
       * @param emptyBlockPeriodSeconds The value for emptyBlockPeriodSeconds
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder emptyBlockPeriodSeconds(int emptyBlockPeriodSeconds) {
        this.emptyBlockPeriodSeconds = emptyBlockPeriodSeconds;
        return this;
      }

      /**
       * Initializes the optional value {@link MutableInitValues#getEmptyBlockPeriodSeconds() emptyBlockPeriodSeconds} to emptyBlockPeriodSeconds.
       * @param emptyBlockPeriodSeconds The value for emptyBlockPeriodSeconds
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder emptyBlockPeriodSeconds(OptionalInt emptyBlockPeriodSeconds) {
        this.emptyBlockPeriodSeconds = emptyBlockPeriodSeconds.isPresent() ? emptyBlockPeriodSeconds.getAsInt() : null;
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getCoinbase() coinbase} attribute.
       * @param coinbase The value for coinbase 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder coinbase(Address coinbase) {
        this.coinbase = Objects.requireNonNull(coinbase, "coinbase");
        return this;
      }

      /**
       * Initializes the optional value {@link MutableInitValues#getCoinbase() coinbase} to coinbase.
       * @param coinbase The value for coinbase
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder coinbase(Optional<? extends Address> coinbase) {
        this.coinbase = coinbase.orElse(null);
        return this;
      }

      /**
       * Initializes the value for the {@link MutableInitValues#getTargetGasLimit() targetGasLimit} attribute.
       * @param targetGasLimit The value for targetGasLimit
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder targetGasLimit(long targetGasLimit) {
        this.targetGasLimit = targetGasLimit;
        return this;
      }

      /**
       * Initializes the optional value {@link MutableInitValues#getTargetGasLimit() targetGasLimit} to targetGasLimit.
       * @param targetGasLimit The value for targetGasLimit
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder targetGasLimit(OptionalLong targetGasLimit) {
        this.targetGasLimit = targetGasLimit.isPresent() ? targetGasLimit.getAsLong() : null;
        return this;
      }

      /**
       * Builds a new {@link ImmutableMiningConfiguration.MutableInitValues MutableInitValues}.
       * @return An immutable instance of MutableInitValues
       */
      public ImmutableMiningConfiguration.MutableInitValues build() {
        return new ImmutableMiningConfiguration.MutableInitValues(this);
      }

      private boolean isMiningEnabledIsSet() {
        return (optBits & OPT_BIT_IS_MINING_ENABLED) != 0;
      }
    }
  }

  /**
   * A set of unstable options.
   */
  @Generated(from = "MiningConfiguration.Unstable", generator = "Immutables")
  public static final class Unstable implements MiningConfiguration.Unstable {
    private final int maxOmmerDepth;
    private final long posBlockCreationMaxTime;
    private final long posBlockCreationRepetitionMinDuration;
    private final Integer posSlotDuration;
    private final long posBlockFinalizationTimeoutMs;

    private Unstable(Builder builder) {
      if (builder.maxOmmerDepthIsSet()) {
        initShim.maxOmmerDepth(builder.maxOmmerDepth);
      }
      if (builder.posBlockCreationMaxTimeIsSet()) {
        initShim.posBlockCreationMaxTime(builder.posBlockCreationMaxTime);
      }
      if (builder.posBlockCreationRepetitionMinDurationIsSet()) {
        initShim.posBlockCreationRepetitionMinDuration(builder.posBlockCreationRepetitionMinDuration);
      }
      if (builder.posSlotDuration != null) {
        initShim.posSlotDuration(builder.posSlotDuration);
      }
      if (builder.posBlockFinalizationTimeoutMsIsSet()) {
        initShim.posBlockFinalizationTimeoutMs(builder.posBlockFinalizationTimeoutMs);
      }
      this.maxOmmerDepth = initShim.getMaxOmmerDepth();
      this.posBlockCreationMaxTime = initShim.getPosBlockCreationMaxTime();
      this.posBlockCreationRepetitionMinDuration = initShim.getPosBlockCreationRepetitionMinDuration();
      this.posSlotDuration = initShim.getPosSlotDuration();
      this.posBlockFinalizationTimeoutMs = initShim.getPosBlockFinalizationTimeoutMs();
      this.initShim = null;
    }

    private Unstable(
        int maxOmmerDepth,
        long posBlockCreationMaxTime,
        long posBlockCreationRepetitionMinDuration,
        Integer posSlotDuration,
        long posBlockFinalizationTimeoutMs) {
      this.maxOmmerDepth = maxOmmerDepth;
      this.posBlockCreationMaxTime = posBlockCreationMaxTime;
      this.posBlockCreationRepetitionMinDuration = posBlockCreationRepetitionMinDuration;
      this.posSlotDuration = posSlotDuration;
      this.posBlockFinalizationTimeoutMs = posBlockFinalizationTimeoutMs;
      this.initShim = null;
    }

    private static final byte STAGE_INITIALIZING = -1;
    private static final byte STAGE_UNINITIALIZED = 0;
    private static final byte STAGE_INITIALIZED = 1;
    @SuppressWarnings("Immutable")
    private transient volatile InitShim initShim = new InitShim();

    @Generated(from = "MiningConfiguration.Unstable", generator = "Immutables")
    private final class InitShim {
      private byte maxOmmerDepthBuildStage = STAGE_UNINITIALIZED;
      private int maxOmmerDepth;

      int getMaxOmmerDepth() {
        if (maxOmmerDepthBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (maxOmmerDepthBuildStage == STAGE_UNINITIALIZED) {
          maxOmmerDepthBuildStage = STAGE_INITIALIZING;
          int computedValue = Unstable.this.getMaxOmmerDepthInitialize();
          this.maxOmmerDepth = computedValue;
          maxOmmerDepthBuildStage = STAGE_INITIALIZED;
        }
        return this.maxOmmerDepth;
      }

      void maxOmmerDepth(int maxOmmerDepth) {
        this.maxOmmerDepth = maxOmmerDepth;
        maxOmmerDepthBuildStage = STAGE_INITIALIZED;
      }

      private byte posBlockCreationMaxTimeBuildStage = STAGE_UNINITIALIZED;
      private long posBlockCreationMaxTime;

      long getPosBlockCreationMaxTime() {
        if (posBlockCreationMaxTimeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (posBlockCreationMaxTimeBuildStage == STAGE_UNINITIALIZED) {
          posBlockCreationMaxTimeBuildStage = STAGE_INITIALIZING;
          long computedValue = Unstable.this.getPosBlockCreationMaxTimeInitialize();
          this.posBlockCreationMaxTime = computedValue;
          posBlockCreationMaxTimeBuildStage = STAGE_INITIALIZED;
        }
        return this.posBlockCreationMaxTime;
      }

      void posBlockCreationMaxTime(long posBlockCreationMaxTime) {
        this.posBlockCreationMaxTime = posBlockCreationMaxTime;
        posBlockCreationMaxTimeBuildStage = STAGE_INITIALIZED;
      }

      private byte posBlockCreationRepetitionMinDurationBuildStage = STAGE_UNINITIALIZED;
      private long posBlockCreationRepetitionMinDuration;

      long getPosBlockCreationRepetitionMinDuration() {
        if (posBlockCreationRepetitionMinDurationBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (posBlockCreationRepetitionMinDurationBuildStage == STAGE_UNINITIALIZED) {
          posBlockCreationRepetitionMinDurationBuildStage = STAGE_INITIALIZING;
          long computedValue = Unstable.this.getPosBlockCreationRepetitionMinDurationInitialize();
          this.posBlockCreationRepetitionMinDuration = computedValue;
          posBlockCreationRepetitionMinDurationBuildStage = STAGE_INITIALIZED;
        }
        return this.posBlockCreationRepetitionMinDuration;
      }

      void posBlockCreationRepetitionMinDuration(long posBlockCreationRepetitionMinDuration) {
        this.posBlockCreationRepetitionMinDuration = posBlockCreationRepetitionMinDuration;
        posBlockCreationRepetitionMinDurationBuildStage = STAGE_INITIALIZED;
      }

      private byte posSlotDurationBuildStage = STAGE_UNINITIALIZED;
      private Integer posSlotDuration;

      Integer getPosSlotDuration() {
        if (posSlotDurationBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (posSlotDurationBuildStage == STAGE_UNINITIALIZED) {
          posSlotDurationBuildStage = STAGE_INITIALIZING;
          Integer computedValue = Unstable.this.getPosSlotDurationInitialize();
          this.posSlotDuration = Objects.requireNonNull(computedValue, "posSlotDuration");
          posSlotDurationBuildStage = STAGE_INITIALIZED;
        }
        return this.posSlotDuration;
      }

      void posSlotDuration(Integer posSlotDuration) {
        this.posSlotDuration = posSlotDuration;
        posSlotDurationBuildStage = STAGE_INITIALIZED;
      }

      private byte posBlockFinalizationTimeoutMsBuildStage = STAGE_UNINITIALIZED;
      private long posBlockFinalizationTimeoutMs;

      long getPosBlockFinalizationTimeoutMs() {
        if (posBlockFinalizationTimeoutMsBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (posBlockFinalizationTimeoutMsBuildStage == STAGE_UNINITIALIZED) {
          posBlockFinalizationTimeoutMsBuildStage = STAGE_INITIALIZING;
          long computedValue = Unstable.this.getPosBlockFinalizationTimeoutMsInitialize();
          this.posBlockFinalizationTimeoutMs = computedValue;
          posBlockFinalizationTimeoutMsBuildStage = STAGE_INITIALIZED;
        }
        return this.posBlockFinalizationTimeoutMs;
      }

      void posBlockFinalizationTimeoutMs(long posBlockFinalizationTimeoutMs) {
        this.posBlockFinalizationTimeoutMs = posBlockFinalizationTimeoutMs;
        posBlockFinalizationTimeoutMsBuildStage = STAGE_INITIALIZED;
      }

      private String formatInitCycleMessage() {
        List<String> attributes = new ArrayList<>();
        if (maxOmmerDepthBuildStage == STAGE_INITIALIZING) attributes.add("maxOmmerDepth");
        if (posBlockCreationMaxTimeBuildStage == STAGE_INITIALIZING) attributes.add("posBlockCreationMaxTime");
        if (posBlockCreationRepetitionMinDurationBuildStage == STAGE_INITIALIZING) attributes.add("posBlockCreationRepetitionMinDuration");
        if (posSlotDurationBuildStage == STAGE_INITIALIZING) attributes.add("posSlotDuration");
        if (posBlockFinalizationTimeoutMsBuildStage == STAGE_INITIALIZING) attributes.add("posBlockFinalizationTimeoutMs");
        return "Cannot build Unstable, attribute initializers form cycle " + attributes;
      }
    }

    private int getMaxOmmerDepthInitialize() {
      return MiningConfiguration.Unstable.super.getMaxOmmerDepth();
    }

    private long getPosBlockCreationMaxTimeInitialize() {
      return MiningConfiguration.Unstable.super.getPosBlockCreationMaxTime();
    }

    private long getPosBlockCreationRepetitionMinDurationInitialize() {
      return MiningConfiguration.Unstable.super.getPosBlockCreationRepetitionMinDuration();
    }

    private Integer getPosSlotDurationInitialize() {
      return MiningConfiguration.Unstable.super.getPosSlotDuration();
    }

    private long getPosBlockFinalizationTimeoutMsInitialize() {
      return MiningConfiguration.Unstable.super.getPosBlockFinalizationTimeoutMs();
    }

    @Override
    public int getMaxOmmerDepth() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getMaxOmmerDepth()
          : this.maxOmmerDepth;
    }

    @Override
    public long getPosBlockCreationMaxTime() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getPosBlockCreationMaxTime()
          : this.posBlockCreationMaxTime;
    }

    @Override
    public long getPosBlockCreationRepetitionMinDuration() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getPosBlockCreationRepetitionMinDuration()
          : this.posBlockCreationRepetitionMinDuration;
    }

    @Override
    public Integer getPosSlotDuration() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getPosSlotDuration()
          : this.posSlotDuration;
    }

    @Override
    public long getPosBlockFinalizationTimeoutMs() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getPosBlockFinalizationTimeoutMs()
          : this.posBlockFinalizationTimeoutMs;
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Unstable#getMaxOmmerDepth() maxOmmerDepth} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for maxOmmerDepth
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.Unstable withMaxOmmerDepth(int value) {
      if (this.maxOmmerDepth == value) return this;
      return new ImmutableMiningConfiguration.Unstable(
          value,
          this.posBlockCreationMaxTime,
          this.posBlockCreationRepetitionMinDuration,
          this.posSlotDuration,
          this.posBlockFinalizationTimeoutMs);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Unstable#getPosBlockCreationMaxTime() posBlockCreationMaxTime} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for posBlockCreationMaxTime
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.Unstable withPosBlockCreationMaxTime(long value) {
      if (this.posBlockCreationMaxTime == value) return this;
      return new ImmutableMiningConfiguration.Unstable(
          this.maxOmmerDepth,
          value,
          this.posBlockCreationRepetitionMinDuration,
          this.posSlotDuration,
          this.posBlockFinalizationTimeoutMs);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Unstable#getPosBlockCreationRepetitionMinDuration() posBlockCreationRepetitionMinDuration} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for posBlockCreationRepetitionMinDuration
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.Unstable withPosBlockCreationRepetitionMinDuration(long value) {
      if (this.posBlockCreationRepetitionMinDuration == value) return this;
      return new ImmutableMiningConfiguration.Unstable(
          this.maxOmmerDepth,
          this.posBlockCreationMaxTime,
          value,
          this.posSlotDuration,
          this.posBlockFinalizationTimeoutMs);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Unstable#getPosSlotDuration() posSlotDuration} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for posSlotDuration
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.Unstable withPosSlotDuration(Integer value) {
      Integer newValue = Objects.requireNonNull(value, "posSlotDuration");
      if (this.posSlotDuration.equals(newValue)) return this;
      return new ImmutableMiningConfiguration.Unstable(
          this.maxOmmerDepth,
          this.posBlockCreationMaxTime,
          this.posBlockCreationRepetitionMinDuration,
          newValue,
          this.posBlockFinalizationTimeoutMs);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Unstable#getPosBlockFinalizationTimeoutMs() posBlockFinalizationTimeoutMs} attribute.
     * A value equality check is used to prevent copying of the same value by returning {@code this}.
     * @param value A new value for posBlockFinalizationTimeoutMs
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableMiningConfiguration.Unstable withPosBlockFinalizationTimeoutMs(long value) {
      if (this.posBlockFinalizationTimeoutMs == value) return this;
      return new ImmutableMiningConfiguration.Unstable(
          this.maxOmmerDepth,
          this.posBlockCreationMaxTime,
          this.posBlockCreationRepetitionMinDuration,
          this.posSlotDuration,
          value);
    }

    /**
     * This instance is equal to all instances of {@code Unstable} that have equal attribute values.
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      return another instanceof ImmutableMiningConfiguration.Unstable
          && equalsByValue((ImmutableMiningConfiguration.Unstable) another);
    }

    private boolean equalsByValue(ImmutableMiningConfiguration.Unstable another) {
      return maxOmmerDepth == another.maxOmmerDepth
          && posBlockCreationMaxTime == another.posBlockCreationMaxTime
          && posBlockCreationRepetitionMinDuration == another.posBlockCreationRepetitionMinDuration
          && posSlotDuration.equals(another.posSlotDuration)
          && posBlockFinalizationTimeoutMs == another.posBlockFinalizationTimeoutMs;
    }

    /**
     * Computes a hash code from attributes: {@code maxOmmerDepth}, {@code posBlockCreationMaxTime}, {@code posBlockCreationRepetitionMinDuration}, {@code posSlotDuration}, {@code posBlockFinalizationTimeoutMs}.
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      int h = 5381;
      h += (h << 5) + maxOmmerDepth;
      h += (h << 5) + Longs.hashCode(posBlockCreationMaxTime);
      h += (h << 5) + Longs.hashCode(posBlockCreationRepetitionMinDuration);
      h += (h << 5) + posSlotDuration.hashCode();
      h += (h << 5) + Longs.hashCode(posBlockFinalizationTimeoutMs);
      return h;
    }

    /**
     * Prints the immutable value {@code Unstable} with attribute values.
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      return MoreObjects.toStringHelper("Unstable")
          .omitNullValues()
          .add("maxOmmerDepth", maxOmmerDepth)
          .add("posBlockCreationMaxTime", posBlockCreationMaxTime)
          .add("posBlockCreationRepetitionMinDuration", posBlockCreationRepetitionMinDuration)
          .add("posSlotDuration", posSlotDuration)
          .add("posBlockFinalizationTimeoutMs", posBlockFinalizationTimeoutMs)
          .toString();
    }

    /**
     * Creates an immutable copy of a {@link MiningConfiguration.Unstable} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     * @param instance The instance to copy
     * @return A copied immutable Unstable instance
     */
    public static ImmutableMiningConfiguration.Unstable copyOf(MiningConfiguration.Unstable instance) {
      if (instance instanceof ImmutableMiningConfiguration.Unstable) {
        return (ImmutableMiningConfiguration.Unstable) instance;
      }
      return ImmutableMiningConfiguration.Unstable.builder()
          .from(instance)
          .build();
    }

    /**
     * Creates a builder for {@link ImmutableMiningConfiguration.Unstable Unstable}.
     * <pre>
     * ImmutableMiningConfiguration.Unstable.builder()
     *    .maxOmmerDepth(int) // optional {@link Unstable#getMaxOmmerDepth() maxOmmerDepth}
     *    .posBlockCreationMaxTime(long) // optional {@link Unstable#getPosBlockCreationMaxTime() posBlockCreationMaxTime}
     *    .posBlockCreationRepetitionMinDuration(long) // optional {@link Unstable#getPosBlockCreationRepetitionMinDuration() posBlockCreationRepetitionMinDuration}
     *    .posSlotDuration(Integer) // optional {@link Unstable#getPosSlotDuration() posSlotDuration}
     *    .posBlockFinalizationTimeoutMs(long) // optional {@link Unstable#getPosBlockFinalizationTimeoutMs() posBlockFinalizationTimeoutMs}
     *    .build();
     * </pre>
     * @return A new Unstable builder
     */
    public static ImmutableMiningConfiguration.Unstable.Builder builder() {
      return new ImmutableMiningConfiguration.Unstable.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableMiningConfiguration.Unstable Unstable}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @Generated(from = "MiningConfiguration.Unstable", generator = "Immutables")
    public static final class Builder {
      @SuppressWarnings("Immutable")
      private static final long OPT_BIT_MAX_OMMER_DEPTH = 0x1L;
      @SuppressWarnings("Immutable")
      private static final long OPT_BIT_POS_BLOCK_CREATION_MAX_TIME = 0x2L;
      @SuppressWarnings("Immutable")
      private static final long OPT_BIT_POS_BLOCK_CREATION_REPETITION_MIN_DURATION = 0x4L;
      @SuppressWarnings("Immutable")
      private static final long OPT_BIT_POS_BLOCK_FINALIZATION_TIMEOUT_MS = 0x8L;
      private long optBits;

      private int maxOmmerDepth;
      private long posBlockCreationMaxTime;
      private long posBlockCreationRepetitionMinDuration;
      private Integer posSlotDuration;
      private long posBlockFinalizationTimeoutMs;

      private Builder() {
      }

      /**
       * Fill a builder with attribute values from the provided {@code Unstable} instance.
       * Regular attribute values will be replaced with those from the given instance.
       * @param instance The instance from which to copy values
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder from(MiningConfiguration.Unstable instance) {
        Objects.requireNonNull(instance, "instance");
        maxOmmerDepth(instance.getMaxOmmerDepth());
        posBlockCreationMaxTime(instance.getPosBlockCreationMaxTime());
        posBlockCreationRepetitionMinDuration(instance.getPosBlockCreationRepetitionMinDuration());
        posSlotDuration(instance.getPosSlotDuration());
        posBlockFinalizationTimeoutMs(instance.getPosBlockFinalizationTimeoutMs());
        return this;
      }

      /**
       * Initializes the value for the {@link Unstable#getMaxOmmerDepth() maxOmmerDepth} attribute.
       * @param maxOmmerDepth The value for maxOmmerDepth 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder maxOmmerDepth(int maxOmmerDepth) {
        this.maxOmmerDepth = maxOmmerDepth;
        optBits |= OPT_BIT_MAX_OMMER_DEPTH;
        return this;
      }

      /**
       * Initializes the value for the {@link Unstable#getPosBlockCreationMaxTime() posBlockCreationMaxTime} attribute.
       * @param posBlockCreationMaxTime The value for posBlockCreationMaxTime 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder posBlockCreationMaxTime(long posBlockCreationMaxTime) {
        this.posBlockCreationMaxTime = posBlockCreationMaxTime;
        optBits |= OPT_BIT_POS_BLOCK_CREATION_MAX_TIME;
        return this;
      }

      /**
       * Initializes the value for the {@link Unstable#getPosBlockCreationRepetitionMinDuration() posBlockCreationRepetitionMinDuration} attribute.
       * @param posBlockCreationRepetitionMinDuration The value for posBlockCreationRepetitionMinDuration 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder posBlockCreationRepetitionMinDuration(long posBlockCreationRepetitionMinDuration) {
        this.posBlockCreationRepetitionMinDuration = posBlockCreationRepetitionMinDuration;
        optBits |= OPT_BIT_POS_BLOCK_CREATION_REPETITION_MIN_DURATION;
        return this;
      }

      /**
       * Initializes the value for the {@link Unstable#getPosSlotDuration() posSlotDuration} attribute.
       * @param posSlotDuration The value for posSlotDuration 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder posSlotDuration(Integer posSlotDuration) {
        this.posSlotDuration = Objects.requireNonNull(posSlotDuration, "posSlotDuration");
        return this;
      }

      /**
       * Initializes the value for the {@link Unstable#getPosBlockFinalizationTimeoutMs() posBlockFinalizationTimeoutMs} attribute.
       * @param posBlockFinalizationTimeoutMs The value for posBlockFinalizationTimeoutMs 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder posBlockFinalizationTimeoutMs(long posBlockFinalizationTimeoutMs) {
        this.posBlockFinalizationTimeoutMs = posBlockFinalizationTimeoutMs;
        optBits |= OPT_BIT_POS_BLOCK_FINALIZATION_TIMEOUT_MS;
        return this;
      }

      /**
       * Builds a new {@link ImmutableMiningConfiguration.Unstable Unstable}.
       * @return An immutable instance of Unstable
       */
      public ImmutableMiningConfiguration.Unstable build() {
        return new ImmutableMiningConfiguration.Unstable(this);
      }

      private boolean maxOmmerDepthIsSet() {
        return (optBits & OPT_BIT_MAX_OMMER_DEPTH) != 0;
      }

      private boolean posBlockCreationMaxTimeIsSet() {
        return (optBits & OPT_BIT_POS_BLOCK_CREATION_MAX_TIME) != 0;
      }

      private boolean posBlockCreationRepetitionMinDurationIsSet() {
        return (optBits & OPT_BIT_POS_BLOCK_CREATION_REPETITION_MIN_DURATION) != 0;
      }

      private boolean posBlockFinalizationTimeoutMsIsSet() {
        return (optBits & OPT_BIT_POS_BLOCK_FINALIZATION_TIMEOUT_MS) != 0;
      }
    }
  }
}
