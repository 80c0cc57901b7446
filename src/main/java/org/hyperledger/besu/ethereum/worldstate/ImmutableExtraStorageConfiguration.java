package org.hyperledger.besu.ethereum.worldstate;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Longs;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

@Generated(
    from = "ExtraStorageConfiguration",
    generator = "Immutables"
)
public final class ImmutableExtraStorageConfiguration implements ExtraStorageConfiguration {
  private final Long maxLayersToLoad;
  private final boolean limitTrieLogsEnabled;
  private final int trieLogPruningWindowSize;
  private final boolean parallelTxProcessingEnabled;
  private final boolean parallelStateRootComputationEnabled;
  private final ExtraStorageConfiguration.Unstable unstable;

  private ImmutableExtraStorageConfiguration(ImmutableExtraStorageConfiguration.Builder builder) {
    if (builder.maxLayersToLoad != null) {
      initShim.maxLayersToLoad(builder.maxLayersToLoad);
    }
    if (builder.limitTrieLogsEnabledIsSet()) {
      initShim.limitTrieLogsEnabled(builder.limitTrieLogsEnabled);
    }
    if (builder.trieLogPruningWindowSizeIsSet()) {
      initShim.trieLogPruningWindowSize(builder.trieLogPruningWindowSize);
    }
    if (builder.parallelTxProcessingEnabledIsSet()) {
      initShim.parallelTxProcessingEnabled(builder.parallelTxProcessingEnabled);
    }
    if (builder.parallelStateRootComputationEnabledIsSet()) {
      initShim.parallelStateRootComputationEnabled(builder.parallelStateRootComputationEnabled);
    }
    if (builder.unstable != null) {
      initShim.unstable(builder.unstable);
    }
    this.maxLayersToLoad = initShim.getMaxLayersToLoad();
    this.limitTrieLogsEnabled = initShim.getLimitTrieLogsEnabled();
    this.trieLogPruningWindowSize = initShim.getTrieLogPruningWindowSize();
    this.parallelTxProcessingEnabled = initShim.getParallelTxProcessingEnabled();
    this.parallelStateRootComputationEnabled = initShim.getParallelStateRootComputationEnabled();
    this.unstable = initShim.getUnstable();
    this.initShim = null;
  }

  private ImmutableExtraStorageConfiguration(
      Long maxLayersToLoad,
      boolean limitTrieLogsEnabled,
      int trieLogPruningWindowSize,
      boolean parallelTxProcessingEnabled,
      boolean parallelStateRootComputationEnabled,
      ExtraStorageConfiguration.Unstable unstable) {
    this.maxLayersToLoad = maxLayersToLoad;
    this.limitTrieLogsEnabled = limitTrieLogsEnabled;
    this.trieLogPruningWindowSize = trieLogPruningWindowSize;
    this.parallelTxProcessingEnabled = parallelTxProcessingEnabled;
    this.parallelStateRootComputationEnabled = parallelStateRootComputationEnabled;
    this.unstable = unstable;
    this.initShim = null;
  }

  private transient volatile InitShim initShim = new InitShim();

  @Generated(from = "ExtraStorageConfiguration", generator = "Immutables")
  private final class InitShim {
    private byte maxLayersToLoadBuildStage = STAGE_UNINITIALIZED;
    private Long maxLayersToLoad;

    Long getMaxLayersToLoad() {
      if (maxLayersToLoadBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (maxLayersToLoadBuildStage == STAGE_UNINITIALIZED) {
        maxLayersToLoadBuildStage = STAGE_INITIALIZING;
        Long maxLayersToLoadInitialize = ImmutableExtraStorageConfiguration.this.getMaxLayersToLoadInitialize();
        this.maxLayersToLoad = Objects.requireNonNull(maxLayersToLoadInitialize, "maxLayersToLoad");
        maxLayersToLoadBuildStage = STAGE_INITIALIZED;
      }
      return this.maxLayersToLoad;
    }

    void maxLayersToLoad(Long maxLayersToLoad) {
      this.maxLayersToLoad = maxLayersToLoad;
      maxLayersToLoadBuildStage = STAGE_INITIALIZED;
    }

    private byte limitTrieLogsEnabledBuildStage = STAGE_UNINITIALIZED;
    private boolean limitTrieLogsEnabled;

    boolean getLimitTrieLogsEnabled() {
      if (limitTrieLogsEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (limitTrieLogsEnabledBuildStage == STAGE_UNINITIALIZED) {
        limitTrieLogsEnabledBuildStage = STAGE_INITIALIZING;
        this.limitTrieLogsEnabled = ImmutableExtraStorageConfiguration.this.getLimitTrieLogsEnabledInitialize();
        limitTrieLogsEnabledBuildStage = STAGE_INITIALIZED;
      }
      return this.limitTrieLogsEnabled;
    }

    void limitTrieLogsEnabled(boolean limitTrieLogsEnabled) {
      this.limitTrieLogsEnabled = limitTrieLogsEnabled;
      limitTrieLogsEnabledBuildStage = STAGE_INITIALIZED;
    }

    private byte trieLogPruningWindowSizeBuildStage = STAGE_UNINITIALIZED;
    private int trieLogPruningWindowSize;

    int getTrieLogPruningWindowSize() {
      if (trieLogPruningWindowSizeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (trieLogPruningWindowSizeBuildStage == STAGE_UNINITIALIZED) {
        trieLogPruningWindowSizeBuildStage = STAGE_INITIALIZING;
        this.trieLogPruningWindowSize = ImmutableExtraStorageConfiguration.this.getTrieLogPruningWindowSizeInitialize();
        trieLogPruningWindowSizeBuildStage = STAGE_INITIALIZED;
      }
      return this.trieLogPruningWindowSize;
    }

    void trieLogPruningWindowSize(int trieLogPruningWindowSize) {
      this.trieLogPruningWindowSize = trieLogPruningWindowSize;
      trieLogPruningWindowSizeBuildStage = STAGE_INITIALIZED;
    }

    private byte parallelTxProcessingEnabledBuildStage = STAGE_UNINITIALIZED;
    private boolean parallelTxProcessingEnabled;

    boolean getParallelTxProcessingEnabled() {
      if (parallelTxProcessingEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (parallelTxProcessingEnabledBuildStage == STAGE_UNINITIALIZED) {
        parallelTxProcessingEnabledBuildStage = STAGE_INITIALIZING;
        this.parallelTxProcessingEnabled = ImmutableExtraStorageConfiguration.this.getParallelTxProcessingEnabledInitialize();
        parallelTxProcessingEnabledBuildStage = STAGE_INITIALIZED;
      }
      return this.parallelTxProcessingEnabled;
    }

    void parallelTxProcessingEnabled(boolean parallelTxProcessingEnabled) {
      this.parallelTxProcessingEnabled = parallelTxProcessingEnabled;
      parallelTxProcessingEnabledBuildStage = STAGE_INITIALIZED;
    }

    private byte parallelStateRootComputationEnabledBuildStage = STAGE_UNINITIALIZED;
    private boolean parallelStateRootComputationEnabled;

    boolean getParallelStateRootComputationEnabled() {
      if (parallelStateRootComputationEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (parallelStateRootComputationEnabledBuildStage == STAGE_UNINITIALIZED) {
        parallelStateRootComputationEnabledBuildStage = STAGE_INITIALIZING;
        this.parallelStateRootComputationEnabled = ImmutableExtraStorageConfiguration.this.getParallelStateRootComputationEnabledInitialize();
        parallelStateRootComputationEnabledBuildStage = STAGE_INITIALIZED;
      }
      return this.parallelStateRootComputationEnabled;
    }

    void parallelStateRootComputationEnabled(boolean parallelStateRootComputationEnabled) {
      this.parallelStateRootComputationEnabled = parallelStateRootComputationEnabled;
      parallelStateRootComputationEnabledBuildStage = STAGE_INITIALIZED;
    }

    private byte unstableBuildStage = STAGE_UNINITIALIZED;
    private ExtraStorageConfiguration.Unstable unstable;

    ExtraStorageConfiguration.Unstable getUnstable() {
      if (unstableBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
      if (unstableBuildStage == STAGE_UNINITIALIZED) {
        unstableBuildStage = STAGE_INITIALIZING;
        ExtraStorageConfiguration.Unstable unstableInitialize = ImmutableExtraStorageConfiguration.this.getUnstableInitialize();
        this.unstable = Objects.requireNonNull(unstableInitialize, "unstable");
        unstableBuildStage = STAGE_INITIALIZED;
      }
      return this.unstable;
    }

    void unstable(ExtraStorageConfiguration.Unstable unstable) {
      this.unstable = unstable;
      unstableBuildStage = STAGE_INITIALIZED;
    }

    private String formatInitCycleMessage() {
      List<String> attributes = new ArrayList<>();
      if (maxLayersToLoadBuildStage == STAGE_INITIALIZING) attributes.add("maxLayersToLoad");
      if (limitTrieLogsEnabledBuildStage == STAGE_INITIALIZING) attributes.add("limitTrieLogsEnabled");
      if (trieLogPruningWindowSizeBuildStage == STAGE_INITIALIZING) attributes.add("trieLogPruningWindowSize");
      if (parallelTxProcessingEnabledBuildStage == STAGE_INITIALIZING) attributes.add("parallelTxProcessingEnabled");
      if (parallelStateRootComputationEnabledBuildStage == STAGE_INITIALIZING) attributes.add("parallelStateRootComputationEnabled");
      if (unstableBuildStage == STAGE_INITIALIZING) attributes.add("unstable");
      return "Cannot build ExtraStorageConfiguration, attribute initializers form cycle " + attributes;
    }
  }

  private Long getMaxLayersToLoadInitialize() {
    return ExtraStorageConfiguration.super.getMaxLayersToLoad();
  }

  private boolean getLimitTrieLogsEnabledInitialize() {
    return ExtraStorageConfiguration.super.getLimitTrieLogsEnabled();
  }

  private int getTrieLogPruningWindowSizeInitialize() {
    return ExtraStorageConfiguration.super.getTrieLogPruningWindowSize();
  }

  private boolean getParallelTxProcessingEnabledInitialize() {
    return ExtraStorageConfiguration.super.getParallelTxProcessingEnabled();
  }

  private boolean getParallelStateRootComputationEnabledInitialize() {
    return ExtraStorageConfiguration.super.getParallelStateRootComputationEnabled();
  }

  private ExtraStorageConfiguration.Unstable getUnstableInitialize() {
    return ExtraStorageConfiguration.super.getUnstable();
  }

  @Override
  public Long getMaxLayersToLoad() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getMaxLayersToLoad()
        : this.maxLayersToLoad;
  }

  /**
   * @return {@code true} if trie log limiting is enabled
   */
  @Override
  public boolean getLimitTrieLogsEnabled() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getLimitTrieLogsEnabled()
        : this.limitTrieLogsEnabled;
  }

  /**
   * @return {@code int} the trie log pruning window size
   */
  @Override
  public int getTrieLogPruningWindowSize() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getTrieLogPruningWindowSize()
        : this.trieLogPruningWindowSize;
  }

  /**
   * @return {@code true} if parallel transaction processing is enabled
   */
  @Override
  public boolean getParallelTxProcessingEnabled() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getParallelTxProcessingEnabled()
        : this.parallelTxProcessingEnabled;
  }

  @Override
  public boolean getParallelStateRootComputationEnabled() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getParallelStateRootComputationEnabled()
        : this.parallelStateRootComputationEnabled;
  }

  @Override
  public ExtraStorageConfiguration.Unstable getUnstable() {
    InitShim shim = this.initShim;
    return shim != null
        ? shim.getUnstable()
        : this.unstable;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link
   * ExtraStorageConfiguration#getMaxLayersToLoad() maxLayersToLoad} attribute. An equals check
   * used to prevent copying of the same value by returning {@code this}.
   *
   * @param value A new value for maxLayersToLoad
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExtraStorageConfiguration withMaxLayersToLoad(Long value) {
    Long newValue = Objects.requireNonNull(value, "maxLayersToLoad");
    if (this.maxLayersToLoad.equals(newValue)) return this;
    return new ImmutableExtraStorageConfiguration(
        newValue,
        this.limitTrieLogsEnabled,
        this.trieLogPruningWindowSize,
        this.parallelTxProcessingEnabled,
        this.parallelStateRootComputationEnabled,
        this.unstable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link
   * ExtraStorageConfiguration#getLimitTrieLogsEnabled() limitTrieLogsEnabled} attribute. A value
   * equality check is used to prevent copying of the same value by returning {@code this}.
   *
   * @param value A new value for limitTrieLogsEnabled
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExtraStorageConfiguration withLimitTrieLogsEnabled(boolean value) {
    if (this.limitTrieLogsEnabled == value) return this;
    return new ImmutableExtraStorageConfiguration(
        this.maxLayersToLoad,
        value,
        this.trieLogPruningWindowSize,
        this.parallelTxProcessingEnabled,
        this.parallelStateRootComputationEnabled,
        this.unstable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link
   * ExtraStorageConfiguration#getTrieLogPruningWindowSize() trieLogPruningWindowSize} attribute. A
   * value equality check is used to prevent copying of the same value by returning {@code this}.
   *
   * @param value A new value for trieLogPruningWindowSize
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExtraStorageConfiguration withTrieLogPruningWindowSize(int value) {
    if (this.trieLogPruningWindowSize == value) return this;
    return new ImmutableExtraStorageConfiguration(
        this.maxLayersToLoad,
        this.limitTrieLogsEnabled,
        value,
        this.parallelTxProcessingEnabled,
        this.parallelStateRootComputationEnabled,
        this.unstable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link
   * ExtraStorageConfiguration#getParallelTxProcessingEnabled() parallelTxProcessingEnabled}
   * attribute. A value equality check is used to prevent copying of the same value by returning
   * {@code this}.
   *
   * @param value A new value for parallelTxProcessingEnabled
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExtraStorageConfiguration withParallelTxProcessingEnabled(boolean value) {
    if (this.parallelTxProcessingEnabled == value) return this;
    return new ImmutableExtraStorageConfiguration(
        this.maxLayersToLoad,
        this.limitTrieLogsEnabled,
        this.trieLogPruningWindowSize,
        value,
        this.parallelStateRootComputationEnabled,
        this.unstable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link
   * ExtraStorageConfiguration#getParallelStateRootComputationEnabled()
   * parallelStateRootComputationEnabled} attribute. A value equality check is used to prevent
   * copying of the same value by returning {@code this}.
   *
   * @param value A new value for parallelStateRootComputationEnabled
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExtraStorageConfiguration withParallelStateRootComputationEnabled(boolean value) {
    if (this.parallelStateRootComputationEnabled == value) return this;
    return new ImmutableExtraStorageConfiguration(
        this.maxLayersToLoad,
        this.limitTrieLogsEnabled,
        this.trieLogPruningWindowSize,
        this.parallelTxProcessingEnabled,
        value,
        this.unstable);
  }

  /**
   * Copy the current immutable object by setting a value for the {@link
   * ExtraStorageConfiguration#getUnstable() unstable} attribute. A shallow reference equality
   * check is used to prevent copying of the same value by returning {@code this}.
   *
   * @param value A new value for unstable
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableExtraStorageConfiguration withUnstable(ExtraStorageConfiguration.Unstable value) {
    if (this.unstable == value) return this;
    ExtraStorageConfiguration.Unstable newValue = Objects.requireNonNull(value, "unstable");
    return new ImmutableExtraStorageConfiguration(
        this.maxLayersToLoad,
        this.limitTrieLogsEnabled,
        this.trieLogPruningWindowSize,
        this.parallelTxProcessingEnabled,
        this.parallelStateRootComputationEnabled,
        newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableExtraStorageConfiguration} that have
   * equal attribute values.
   *
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableExtraStorageConfiguration
        && equalsByValue((ImmutableExtraStorageConfiguration) another);
  }

  private boolean equalsByValue(ImmutableExtraStorageConfiguration another) {
    return maxLayersToLoad.equals(another.maxLayersToLoad)
        && limitTrieLogsEnabled == another.limitTrieLogsEnabled
        && trieLogPruningWindowSize == another.trieLogPruningWindowSize
        && parallelTxProcessingEnabled == another.parallelTxProcessingEnabled
        && parallelStateRootComputationEnabled == another.parallelStateRootComputationEnabled
        && unstable.equals(another.unstable);
  }

  /**
   * Computes a hash code from attributes: {@code maxLayersToLoad}, {@code limitTrieLogsEnabled},
   * {@code trieLogPruningWindowSize}, {@code parallelTxProcessingEnabled},
   * {@code parallelStateRootComputationEnabled}, {@code unstable}.
   *
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + maxLayersToLoad.hashCode();
    h += (h << 5) + Booleans.hashCode(limitTrieLogsEnabled);
    h += (h << 5) + trieLogPruningWindowSize;
    h += (h << 5) + Booleans.hashCode(parallelTxProcessingEnabled);
    h += (h << 5) + Booleans.hashCode(parallelStateRootComputationEnabled);
    h += (h << 5) + unstable.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code ExtraStorageConfiguration} with attribute values.
   *
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("ExtraStorageConfiguration")
        .omitNullValues()
        .add("maxLayersToLoad", maxLayersToLoad)
        .add("limitTrieLogsEnabled", limitTrieLogsEnabled)
        .add("trieLogPruningWindowSize", trieLogPruningWindowSize)
        .add("parallelTxProcessingEnabled", parallelTxProcessingEnabled)
        .add("parallelStateRootComputationEnabled", parallelStateRootComputationEnabled)
        .add("unstable", unstable)
        .toString();
  }

  /**
   * Construct a new immutable {@code ExtraStorageConfiguration} instance.
   *
   * @param instance The instance to copy
   * @return A copied immutable ExtraStorageConfiguration instance
   */
  public static ImmutableExtraStorageConfiguration copyOf(ExtraStorageConfiguration instance) {
    if (instance instanceof ImmutableExtraStorageConfiguration) {
      return (ImmutableExtraStorageConfiguration) instance;
    }
    return ImmutableExtraStorageConfiguration.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableExtraStorageConfiguration ImmutableExtraStorageConfiguration}.
   * <pre>
   * ImmutableExtraStorageConfiguration.builder()
   *    .maxLayersToLoad(Long) // optional {@link ExtraStorageConfiguration#getMaxLayersToLoad() maxLayersToLoad}
   *    .limitTrieLogsEnabled(boolean) // optional {@link ExtraStorageConfiguration#getLimitTrieLogsEnabled() limitTrieLogsEnabled}
   *    .trieLogPruningWindowSize(int) // optional {@link ExtraStorageConfiguration#getTrieLogPruningWindowSize() trieLogPruningWindowSize}
   *    .parallelTxProcessingEnabled(boolean) // optional {@link ExtraStorageConfiguration#getParallelTxProcessingEnabled() parallelTxProcessingEnabled}
   *    .parallelStateRootComputationEnabled(boolean) // optional {@link ExtraStorageConfiguration#getParallelStateRootComputationEnabled() parallelStateRootComputationEnabled}
   *    .unstable(org.hyperledger.besu.ethereum.worldstate.ExtraStorageConfiguration.Unstable) // optional {@link ExtraStorageConfiguration#getUnstable() unstable}
   *    .build();
   * </pre>
   *
   * @return A new ImmutableExtraStorageConfiguration builder
   */
  public static ImmutableExtraStorageConfiguration.Builder builder() {
    return new ImmutableExtraStorageConfiguration.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableExtraStorageConfiguration ImmutableExtraStorageConfiguration}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   *
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or
   * collection, but instead used immediately to create instances.</em>
   */
  @Generated(from = "ExtraStorageConfiguration", generator = "Immutables")
  public static final class Builder {
    private static final long OPT_BIT_LIMIT_TRIE_LOGS_ENABLED = 0x1L;
    private static final long OPT_BIT_TRIE_LOG_PRUNING_WINDOW_SIZE = 0x2L;
    private static final long OPT_BIT_PARALLEL_TX_PROCESSING_ENABLED = 0x4L;
    private static final long OPT_BIT_PARALLEL_STATE_ROOT_COMPUTATION_ENABLED = 0x8L;
    private long optBits;

    private Long maxLayersToLoad;
    private boolean limitTrieLogsEnabled;
    private int trieLogPruningWindowSize;
    private boolean parallelTxProcessingEnabled;
    private boolean parallelStateRootComputationEnabled;
    private ExtraStorageConfiguration.Unstable unstable;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code ExtraStorageConfiguration} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(ExtraStorageConfiguration instance) {
      Objects.requireNonNull(instance, "instance");
      maxLayersToLoad(instance.getMaxLayersToLoad());
      limitTrieLogsEnabled(instance.getLimitTrieLogsEnabled());
      trieLogPruningWindowSize(instance.getTrieLogPruningWindowSize());
      parallelTxProcessingEnabled(instance.getParallelTxProcessingEnabled());
      parallelStateRootComputationEnabled(instance.getParallelStateRootComputationEnabled());
      unstable(instance.getUnstable());
      return this;
    }

    /**
     * Initializes the value for the {@link ExtraStorageConfiguration#getMaxLayersToLoad() maxLayersToLoad} attribute.
     * @param maxLayersToLoad The value for maxLayersToLoad
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder maxLayersToLoad(Long maxLayersToLoad) {
      this.maxLayersToLoad = Objects.requireNonNull(maxLayersToLoad, "maxLayersToLoad");
      return this;
    }

    /**
     * Initializes the value for the {@link ExtraStorageConfiguration#getLimitTrieLogsEnabled() limitTrieLogsEnabled} attribute.
     * @param limitTrieLogsEnabled The value for limitTrieLogsEnabled 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder limitTrieLogsEnabled(boolean limitTrieLogsEnabled) {
      this.limitTrieLogsEnabled = limitTrieLogsEnabled;
      optBits |= OPT_BIT_LIMIT_TRIE_LOGS_ENABLED;
      return this;
    }

    /**
     * Initializes the value for the {@link ExtraStorageConfiguration#getTrieLogPruningWindowSize() trieLogPruningWindowSize} attribute.
     * @param trieLogPruningWindowSize The value for trieLogPruningWindowSize 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder trieLogPruningWindowSize(int trieLogPruningWindowSize) {
      this.trieLogPruningWindowSize = trieLogPruningWindowSize;
      optBits |= OPT_BIT_TRIE_LOG_PRUNING_WINDOW_SIZE;
      return this;
    }

    /**
     * Initializes the value for the {@link ExtraStorageConfiguration#getParallelTxProcessingEnabled() parallelTxProcessingEnabled} attribute.
     * @param parallelTxProcessingEnabled The value for parallelTxProcessingEnabled 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder parallelTxProcessingEnabled(boolean parallelTxProcessingEnabled) {
      this.parallelTxProcessingEnabled = parallelTxProcessingEnabled;
      optBits |= OPT_BIT_PARALLEL_TX_PROCESSING_ENABLED;
      return this;
    }

    /**
     * Initializes the value for the {@link ExtraStorageConfiguration#getParallelStateRootComputationEnabled() parallelStateRootComputationEnabled} attribute.
     * @param parallelStateRootComputationEnabled The value for parallelStateRootComputationEnabled 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder parallelStateRootComputationEnabled(boolean parallelStateRootComputationEnabled) {
      this.parallelStateRootComputationEnabled = parallelStateRootComputationEnabled;
      optBits |= OPT_BIT_PARALLEL_STATE_ROOT_COMPUTATION_ENABLED;
      return this;
    }

    /**
     * Initializes the value for the {@link ExtraStorageConfiguration#getUnstable() unstable} attribute.
     * @param unstable The value for unstable
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder unstable(ExtraStorageConfiguration.Unstable unstable) {
      this.unstable = Objects.requireNonNull(unstable, "unstable");
      return this;
    }

    /**
     * Builds a new {@link ImmutableExtraStorageConfiguration ImmutableExtraStorageConfiguration}.
     * @return An immutable instance of ExtraStorageConfiguration
     * @throws java.lang.IllegalStateException if attribute initializers form a cycle
     */
    public ImmutableExtraStorageConfiguration build() {
      return new ImmutableExtraStorageConfiguration(this);
    }

    private boolean limitTrieLogsEnabledIsSet() {
      return (optBits & OPT_BIT_LIMIT_TRIE_LOGS_ENABLED) != 0;
    }

    private boolean trieLogPruningWindowSizeIsSet() {
      return (optBits & OPT_BIT_TRIE_LOG_PRUNING_WINDOW_SIZE) != 0;
    }

    private boolean parallelTxProcessingEnabledIsSet() {
      return (optBits & OPT_BIT_PARALLEL_TX_PROCESSING_ENABLED) != 0;
    }

    private boolean parallelStateRootComputationEnabledIsSet() {
      return (optBits & OPT_BIT_PARALLEL_STATE_ROOT_COMPUTATION_ENABLED) != 0;
    }
  }

  @Generated(from = "ExtraStorageConfiguration.Unstable", generator = "Immutables")
  public static final class Unstable implements ExtraStorageConfiguration.Unstable {
    private final boolean fullFlatDbEnabled;
    private final boolean codeStoredByCodeHashEnabled;
    private final boolean bonsaiCrossBlockCacheEnabled;
    private final long bonsaiCrossBlockCacheAccountSize;
    private final long bonsaiCrossBlockCacheStorageSize;
    private final boolean bonsaiArchiveStateProofsEnabled;
    private final int bonsaiArchiveShallowCheckpointInterval;
    private final int bonsaiArchiveDeepCheckpointInterval;

    private Unstable(Builder builder) {
      if (builder.fullFlatDbEnabledIsSet()) {
        initShim.fullFlatDbEnabled(builder.fullFlatDbEnabled);
      }
      if (builder.codeStoredByCodeHashEnabledIsSet()) {
        initShim.codeStoredByCodeHashEnabled(builder.codeStoredByCodeHashEnabled);
      }
      if (builder.bonsaiCrossBlockCacheEnabledIsSet()) {
        initShim.bonsaiCrossBlockCacheEnabled(builder.bonsaiCrossBlockCacheEnabled);
      }
      if (builder.bonsaiCrossBlockCacheAccountSizeIsSet()) {
        initShim.bonsaiCrossBlockCacheAccountSize(builder.bonsaiCrossBlockCacheAccountSize);
      }
      if (builder.bonsaiCrossBlockCacheStorageSizeIsSet()) {
        initShim.bonsaiCrossBlockCacheStorageSize(builder.bonsaiCrossBlockCacheStorageSize);
      }
      if (builder.bonsaiArchiveStateProofsEnabledIsSet()) {
        initShim.bonsaiArchiveStateProofsEnabled(builder.bonsaiArchiveStateProofsEnabled);
      }
      if (builder.bonsaiArchiveShallowCheckpointIntervalIsSet()) {
        initShim.bonsaiArchiveShallowCheckpointInterval(builder.bonsaiArchiveShallowCheckpointInterval);
      }
      if (builder.bonsaiArchiveDeepCheckpointIntervalIsSet()) {
        initShim.bonsaiArchiveDeepCheckpointInterval(builder.bonsaiArchiveDeepCheckpointInterval);
      }
      this.fullFlatDbEnabled = initShim.getFullFlatDbEnabled();
      this.codeStoredByCodeHashEnabled = initShim.getCodeStoredByCodeHashEnabled();
      this.bonsaiCrossBlockCacheEnabled = initShim.getBonsaiCrossBlockCacheEnabled();
      this.bonsaiCrossBlockCacheAccountSize = initShim.getBonsaiCrossBlockCacheAccountSize();
      this.bonsaiCrossBlockCacheStorageSize = initShim.getBonsaiCrossBlockCacheStorageSize();
      this.bonsaiArchiveStateProofsEnabled = initShim.getBonsaiArchiveStateProofsEnabled();
      this.bonsaiArchiveShallowCheckpointInterval = initShim.getBonsaiArchiveShallowCheckpointInterval();
      this.bonsaiArchiveDeepCheckpointInterval = initShim.getBonsaiArchiveDeepCheckpointInterval();
      this.initShim = null;
    }

    private Unstable(
        boolean fullFlatDbEnabled,
        boolean codeStoredByCodeHashEnabled,
        boolean bonsaiCrossBlockCacheEnabled,
        long bonsaiCrossBlockCacheAccountSize,
        long bonsaiCrossBlockCacheStorageSize,
        boolean bonsaiArchiveStateProofsEnabled,
        int bonsaiArchiveShallowCheckpointInterval,
        int bonsaiArchiveDeepCheckpointInterval) {
      this.fullFlatDbEnabled = fullFlatDbEnabled;
      this.codeStoredByCodeHashEnabled = codeStoredByCodeHashEnabled;
      this.bonsaiCrossBlockCacheEnabled = bonsaiCrossBlockCacheEnabled;
      this.bonsaiCrossBlockCacheAccountSize = bonsaiCrossBlockCacheAccountSize;
      this.bonsaiCrossBlockCacheStorageSize = bonsaiCrossBlockCacheStorageSize;
      this.bonsaiArchiveStateProofsEnabled = bonsaiArchiveStateProofsEnabled;
      this.bonsaiArchiveShallowCheckpointInterval = bonsaiArchiveShallowCheckpointInterval;
      this.bonsaiArchiveDeepCheckpointInterval = bonsaiArchiveDeepCheckpointInterval;
      this.initShim = null;
    }

    private transient volatile InitShim initShim = new InitShim();

    @Generated(from = "ExtraStorageConfiguration.Unstable", generator = "Immutables")
    private final class InitShim {
      private byte fullFlatDbEnabledBuildStage = STAGE_UNINITIALIZED;
      private boolean fullFlatDbEnabled;

      boolean getFullFlatDbEnabled() {
        if (fullFlatDbEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (fullFlatDbEnabledBuildStage == STAGE_UNINITIALIZED) {
          fullFlatDbEnabledBuildStage = STAGE_INITIALIZING;
          this.fullFlatDbEnabled = ImmutableExtraStorageConfiguration.Unstable.this.getFullFlatDbEnabledInitialize();
          fullFlatDbEnabledBuildStage = STAGE_INITIALIZED;
        }
        return this.fullFlatDbEnabled;
      }

      void fullFlatDbEnabled(boolean fullFlatDbEnabled) {
        this.fullFlatDbEnabled = fullFlatDbEnabled;
        fullFlatDbEnabledBuildStage = STAGE_INITIALIZED;
      }

      private byte codeStoredByCodeHashEnabledBuildStage = STAGE_UNINITIALIZED;
      private boolean codeStoredByCodeHashEnabled;

      boolean getCodeStoredByCodeHashEnabled() {
        if (codeStoredByCodeHashEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (codeStoredByCodeHashEnabledBuildStage == STAGE_UNINITIALIZED) {
          codeStoredByCodeHashEnabledBuildStage = STAGE_INITIALIZING;
          this.codeStoredByCodeHashEnabled = ImmutableExtraStorageConfiguration.Unstable.this.getCodeStoredByCodeHashEnabledInitialize();
          codeStoredByCodeHashEnabledBuildStage = STAGE_INITIALIZED;
        }
        return this.codeStoredByCodeHashEnabled;
      }

      void codeStoredByCodeHashEnabled(boolean codeStoredByCodeHashEnabled) {
        this.codeStoredByCodeHashEnabled = codeStoredByCodeHashEnabled;
        codeStoredByCodeHashEnabledBuildStage = STAGE_INITIALIZED;
      }

      private byte bonsaiCrossBlockCacheEnabledBuildStage = STAGE_UNINITIALIZED;
      private boolean bonsaiCrossBlockCacheEnabled;

      boolean getBonsaiCrossBlockCacheEnabled() {
        if (bonsaiCrossBlockCacheEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (bonsaiCrossBlockCacheEnabledBuildStage == STAGE_UNINITIALIZED) {
          bonsaiCrossBlockCacheEnabledBuildStage = STAGE_INITIALIZING;
          this.bonsaiCrossBlockCacheEnabled = ImmutableExtraStorageConfiguration.Unstable.this.getBonsaiCrossBlockCacheEnabledInitialize();
          bonsaiCrossBlockCacheEnabledBuildStage = STAGE_INITIALIZED;
        }
        return this.bonsaiCrossBlockCacheEnabled;
      }

      void bonsaiCrossBlockCacheEnabled(boolean bonsaiCrossBlockCacheEnabled) {
        this.bonsaiCrossBlockCacheEnabled = bonsaiCrossBlockCacheEnabled;
        bonsaiCrossBlockCacheEnabledBuildStage = STAGE_INITIALIZED;
      }

      private byte bonsaiCrossBlockCacheAccountSizeBuildStage = STAGE_UNINITIALIZED;
      private long bonsaiCrossBlockCacheAccountSize;

      long getBonsaiCrossBlockCacheAccountSize() {
        if (bonsaiCrossBlockCacheAccountSizeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (bonsaiCrossBlockCacheAccountSizeBuildStage == STAGE_UNINITIALIZED) {
          bonsaiCrossBlockCacheAccountSizeBuildStage = STAGE_INITIALIZING;
          this.bonsaiCrossBlockCacheAccountSize = ImmutableExtraStorageConfiguration.Unstable.this.getBonsaiCrossBlockCacheAccountSizeInitialize();
          bonsaiCrossBlockCacheAccountSizeBuildStage = STAGE_INITIALIZED;
        }
        return this.bonsaiCrossBlockCacheAccountSize;
      }

      void bonsaiCrossBlockCacheAccountSize(long bonsaiCrossBlockCacheAccountSize) {
        this.bonsaiCrossBlockCacheAccountSize = bonsaiCrossBlockCacheAccountSize;
        bonsaiCrossBlockCacheAccountSizeBuildStage = STAGE_INITIALIZED;
      }

      private byte bonsaiCrossBlockCacheStorageSizeBuildStage = STAGE_UNINITIALIZED;
      private long bonsaiCrossBlockCacheStorageSize;

      long getBonsaiCrossBlockCacheStorageSize() {
        if (bonsaiCrossBlockCacheStorageSizeBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (bonsaiCrossBlockCacheStorageSizeBuildStage == STAGE_UNINITIALIZED) {
          bonsaiCrossBlockCacheStorageSizeBuildStage = STAGE_INITIALIZING;
          this.bonsaiCrossBlockCacheStorageSize = ImmutableExtraStorageConfiguration.Unstable.this.getBonsaiCrossBlockCacheStorageSizeInitialize();
          bonsaiCrossBlockCacheStorageSizeBuildStage = STAGE_INITIALIZED;
        }
        return this.bonsaiCrossBlockCacheStorageSize;
      }

      void bonsaiCrossBlockCacheStorageSize(long bonsaiCrossBlockCacheStorageSize) {
        this.bonsaiCrossBlockCacheStorageSize = bonsaiCrossBlockCacheStorageSize;
        bonsaiCrossBlockCacheStorageSizeBuildStage = STAGE_INITIALIZED;
      }

      private byte bonsaiArchiveStateProofsEnabledBuildStage = STAGE_UNINITIALIZED;
      private boolean bonsaiArchiveStateProofsEnabled;

      boolean getBonsaiArchiveStateProofsEnabled() {
        if (bonsaiArchiveStateProofsEnabledBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (bonsaiArchiveStateProofsEnabledBuildStage == STAGE_UNINITIALIZED) {
          bonsaiArchiveStateProofsEnabledBuildStage = STAGE_INITIALIZING;
          this.bonsaiArchiveStateProofsEnabled = ImmutableExtraStorageConfiguration.Unstable.this.getBonsaiArchiveStateProofsEnabledInitialize();
          bonsaiArchiveStateProofsEnabledBuildStage = STAGE_INITIALIZED;
        }
        return this.bonsaiArchiveStateProofsEnabled;
      }

      void bonsaiArchiveStateProofsEnabled(boolean bonsaiArchiveStateProofsEnabled) {
        this.bonsaiArchiveStateProofsEnabled = bonsaiArchiveStateProofsEnabled;
        bonsaiArchiveStateProofsEnabledBuildStage = STAGE_INITIALIZED;
      }

      private byte bonsaiArchiveShallowCheckpointIntervalBuildStage = STAGE_UNINITIALIZED;
      private int bonsaiArchiveShallowCheckpointInterval;

      int getBonsaiArchiveShallowCheckpointInterval() {
        if (bonsaiArchiveShallowCheckpointIntervalBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (bonsaiArchiveShallowCheckpointIntervalBuildStage == STAGE_UNINITIALIZED) {
          bonsaiArchiveShallowCheckpointIntervalBuildStage = STAGE_INITIALIZING;
          this.bonsaiArchiveShallowCheckpointInterval = ImmutableExtraStorageConfiguration.Unstable.this.getBonsaiArchiveShallowCheckpointIntervalInitialize();
          bonsaiArchiveShallowCheckpointIntervalBuildStage = STAGE_INITIALIZED;
        }
        return this.bonsaiArchiveShallowCheckpointInterval;
      }

      void bonsaiArchiveShallowCheckpointInterval(int bonsaiArchiveShallowCheckpointInterval) {
        this.bonsaiArchiveShallowCheckpointInterval = bonsaiArchiveShallowCheckpointInterval;
        bonsaiArchiveShallowCheckpointIntervalBuildStage = STAGE_INITIALIZED;
      }

      private byte bonsaiArchiveDeepCheckpointIntervalBuildStage = STAGE_UNINITIALIZED;
      private int bonsaiArchiveDeepCheckpointInterval;

      int getBonsaiArchiveDeepCheckpointInterval() {
        if (bonsaiArchiveDeepCheckpointIntervalBuildStage == STAGE_INITIALIZING) throw new IllegalStateException(formatInitCycleMessage());
        if (bonsaiArchiveDeepCheckpointIntervalBuildStage == STAGE_UNINITIALIZED) {
          bonsaiArchiveDeepCheckpointIntervalBuildStage = STAGE_INITIALIZING;
          this.bonsaiArchiveDeepCheckpointInterval = ImmutableExtraStorageConfiguration.Unstable.this.getBonsaiArchiveDeepCheckpointIntervalInitialize();
          bonsaiArchiveDeepCheckpointIntervalBuildStage = STAGE_INITIALIZED;
        }
        return this.bonsaiArchiveDeepCheckpointInterval;
      }

      void bonsaiArchiveDeepCheckpointInterval(int bonsaiArchiveDeepCheckpointInterval) {
        this.bonsaiArchiveDeepCheckpointInterval = bonsaiArchiveDeepCheckpointInterval;
        bonsaiArchiveDeepCheckpointIntervalBuildStage = STAGE_INITIALIZED;
      }

      private String formatInitCycleMessage() {
        List<String> attributes = new ArrayList<>();
        if (fullFlatDbEnabledBuildStage == STAGE_INITIALIZING) attributes.add("fullFlatDbEnabled");
        if (codeStoredByCodeHashEnabledBuildStage == STAGE_INITIALIZING) attributes.add("codeStoredByCodeHashEnabled");
        if (bonsaiCrossBlockCacheEnabledBuildStage == STAGE_INITIALIZING) attributes.add("bonsaiCrossBlockCacheEnabled");
        if (bonsaiCrossBlockCacheAccountSizeBuildStage == STAGE_INITIALIZING) attributes.add("bonsaiCrossBlockCacheAccountSize");
        if (bonsaiCrossBlockCacheStorageSizeBuildStage == STAGE_INITIALIZING) attributes.add("bonsaiCrossBlockCacheStorageSize");
        if (bonsaiArchiveStateProofsEnabledBuildStage == STAGE_INITIALIZING) attributes.add("bonsaiArchiveStateProofsEnabled");
        if (bonsaiArchiveShallowCheckpointIntervalBuildStage == STAGE_INITIALIZING) attributes.add("bonsaiArchiveShallowCheckpointInterval");
        if (bonsaiArchiveDeepCheckpointIntervalBuildStage == STAGE_INITIALIZING) attributes.add("bonsaiArchiveDeepCheckpointInterval");
        return "Cannot build Unstable, attribute initializers form cycle " + attributes;
      }
    }

    private boolean getFullFlatDbEnabledInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getFullFlatDbEnabled();
    }

    private boolean getCodeStoredByCodeHashEnabledInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getCodeStoredByCodeHashEnabled();
    }

    private boolean getBonsaiCrossBlockCacheEnabledInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getBonsaiCrossBlockCacheEnabled();
    }

    private long getBonsaiCrossBlockCacheAccountSizeInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getBonsaiCrossBlockCacheAccountSize();
    }

    private long getBonsaiCrossBlockCacheStorageSizeInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getBonsaiCrossBlockCacheStorageSize();
    }

    private boolean getBonsaiArchiveStateProofsEnabledInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getBonsaiArchiveStateProofsEnabled();
    }

    private int getBonsaiArchiveShallowCheckpointIntervalInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getBonsaiArchiveShallowCheckpointInterval();
    }

    private int getBonsaiArchiveDeepCheckpointIntervalInitialize() {
      return ExtraStorageConfiguration.Unstable.super.getBonsaiArchiveDeepCheckpointInterval();
    }

    /**
     * @return {@code true} if the full flat database mode is enabled
     */
    @Override
    public boolean getFullFlatDbEnabled() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getFullFlatDbEnabled()
          : this.fullFlatDbEnabled;
    }

    /**
     * @return an option to enable code storage by code hash
     */
    @Override
    public boolean getCodeStoredByCodeHashEnabled() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getCodeStoredByCodeHashEnabled()
          : this.codeStoredByCodeHashEnabled;
    }

    /**
     * @return boolean indicating whether the bonsai cross block cache is enabled
     */
    @Override
    public boolean getBonsaiCrossBlockCacheEnabled() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getBonsaiCrossBlockCacheEnabled()
          : this.bonsaiCrossBlockCacheEnabled;
    }

    /**
     * Bonsai cross block accounts cache size
     *
     * @return bonsai cross block accounts cache size
     */
    @Override
    public long getBonsaiCrossBlockCacheAccountSize() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getBonsaiCrossBlockCacheAccountSize()
          : this.bonsaiCrossBlockCacheAccountSize;
    }

    /**
     * Bonsai cross block storage cache size
     *
     * @return bonsai cross block storage cache size
     */
    @Override
    public long getBonsaiCrossBlockCacheStorageSize() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getBonsaiCrossBlockCacheStorageSize()
          : this.bonsaiCrossBlockCacheStorageSize;
    }

    /**
     * @return boolean signalling whether bonsai archive state proofs should be stored
     */
    @Override
    public boolean getBonsaiArchiveStateProofsEnabled() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getBonsaiArchiveStateProofsEnabled()
          : this.bonsaiArchiveStateProofsEnabled;
    }

    /**
     * Bonsai archive shallow checkpoint interval
     *
     * @return bonsai archive shallow checkpoint interval
     */
    @Override
    public int getBonsaiArchiveShallowCheckpointInterval() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getBonsaiArchiveShallowCheckpointInterval()
          : this.bonsaiArchiveShallowCheckpointInterval;
    }

    /**
     * Bonsai archive deep checkpoint interval
     *
     * @return bonsai archive deep checkpoint interval
     */
    @Override
    public int getBonsaiArchiveDeepCheckpointInterval() {
      InitShim shim = this.initShim;
      return shim != null
          ? shim.getBonsaiArchiveDeepCheckpointInterval()
          : this.bonsaiArchiveDeepCheckpointInterval;
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getFullFlatDbEnabled() fullFlatDbEnabled} attribute. A value
     * equality check is used to prevent copying of the same value by returning {@code this}.
     *
     * @param value A new value for fullFlatDbEnabled
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withFullFlatDbEnabled(boolean value) {
      if (this.fullFlatDbEnabled == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          value,
          this.codeStoredByCodeHashEnabled,
          this.bonsaiCrossBlockCacheEnabled,
          this.bonsaiCrossBlockCacheAccountSize,
          this.bonsaiCrossBlockCacheStorageSize,
          this.bonsaiArchiveStateProofsEnabled,
          this.bonsaiArchiveShallowCheckpointInterval,
          this.bonsaiArchiveDeepCheckpointInterval);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getCodeStoredByCodeHashEnabled() codeStoredByCodeHashEnabled}
     * attribute. A value equality check is used to prevent copying of the same value by returning
     * {@code this}.
     *
     * @param value A new value for codeStoredByCodeHashEnabled
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withCodeStoredByCodeHashEnabled(boolean value) {
      if (this.codeStoredByCodeHashEnabled == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          this.fullFlatDbEnabled,
          value,
          this.bonsaiCrossBlockCacheEnabled,
          this.bonsaiCrossBlockCacheAccountSize,
          this.bonsaiCrossBlockCacheStorageSize,
          this.bonsaiArchiveStateProofsEnabled,
          this.bonsaiArchiveShallowCheckpointInterval,
          this.bonsaiArchiveDeepCheckpointInterval);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheEnabled()
     * bonsaiCrossBlockCacheEnabled} attribute. A value equality check is used to prevent copying of
     * the same value by returning {@code this}.
     *
     * @param value A new value for bonsaiCrossBlockCacheEnabled
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withBonsaiCrossBlockCacheEnabled(boolean value) {
      if (this.bonsaiCrossBlockCacheEnabled == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          this.fullFlatDbEnabled,
          this.codeStoredByCodeHashEnabled,
          value,
          this.bonsaiCrossBlockCacheAccountSize,
          this.bonsaiCrossBlockCacheStorageSize,
          this.bonsaiArchiveStateProofsEnabled,
          this.bonsaiArchiveShallowCheckpointInterval,
          this.bonsaiArchiveDeepCheckpointInterval);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheAccountSize()
     * bonsaiCrossBlockCacheAccountSize} attribute. A value equality check is used to prevent copying
     * of the same value by returning {@code this}.
     *
     * @param value A new value for bonsaiCrossBlockCacheAccountSize
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withBonsaiCrossBlockCacheAccountSize(long value) {
      if (this.bonsaiCrossBlockCacheAccountSize == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          this.fullFlatDbEnabled,
          this.codeStoredByCodeHashEnabled,
          this.bonsaiCrossBlockCacheEnabled,
          value,
          this.bonsaiCrossBlockCacheStorageSize,
          this.bonsaiArchiveStateProofsEnabled,
          this.bonsaiArchiveShallowCheckpointInterval,
          this.bonsaiArchiveDeepCheckpointInterval);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheStorageSize()
     * bonsaiCrossBlockCacheStorageSize} attribute. A value equality check is used to prevent copying
     * of the same value by returning {@code this}.
     *
     * @param value A new value for bonsaiCrossBlockCacheStorageSize
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withBonsaiCrossBlockCacheStorageSize(long value) {
      if (this.bonsaiCrossBlockCacheStorageSize == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          this.fullFlatDbEnabled,
          this.codeStoredByCodeHashEnabled,
          this.bonsaiCrossBlockCacheEnabled,
          this.bonsaiCrossBlockCacheAccountSize,
          value,
          this.bonsaiArchiveStateProofsEnabled,
          this.bonsaiArchiveShallowCheckpointInterval,
          this.bonsaiArchiveDeepCheckpointInterval);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getBonsaiArchiveStateProofsEnabled()
     * bonsaiArchiveStateProofsEnabled} attribute. A value equality check is used to prevent copying
     * of the same value by returning {@code this}.
     *
     * @param value A new value for bonsaiArchiveStateProofsEnabled
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withBonsaiArchiveStateProofsEnabled(boolean value) {
      if (this.bonsaiArchiveStateProofsEnabled == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          this.fullFlatDbEnabled,
          this.codeStoredByCodeHashEnabled,
          this.bonsaiCrossBlockCacheEnabled,
          this.bonsaiCrossBlockCacheAccountSize,
          this.bonsaiCrossBlockCacheStorageSize,
          value,
          this.bonsaiArchiveShallowCheckpointInterval,
          this.bonsaiArchiveDeepCheckpointInterval);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getBonsaiArchiveShallowCheckpointInterval()
     * bonsaiArchiveShallowCheckpointInterval} attribute. A value equality check is used to prevent
     * copying of the same value by returning {@code this}.
     *
     * @param value A new value for bonsaiArchiveShallowCheckpointInterval
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withBonsaiArchiveShallowCheckpointInterval(int value) {
      if (this.bonsaiArchiveShallowCheckpointInterval == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          this.fullFlatDbEnabled,
          this.codeStoredByCodeHashEnabled,
          this.bonsaiCrossBlockCacheEnabled,
          this.bonsaiCrossBlockCacheAccountSize,
          this.bonsaiCrossBlockCacheStorageSize,
          this.bonsaiArchiveStateProofsEnabled,
          value,
          this.bonsaiArchiveDeepCheckpointInterval);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link
     * ExtraStorageConfiguration.Unstable#getBonsaiArchiveDeepCheckpointInterval()
     * bonsaiArchiveDeepCheckpointInterval} attribute. A value equality check is used to prevent
     * copying of the same value by returning {@code this}.
     *
     * @param value A new value for bonsaiArchiveDeepCheckpointInterval
     * @return A modified copy of the {@code this} object
     */
    public final ImmutableExtraStorageConfiguration.Unstable withBonsaiArchiveDeepCheckpointInterval(int value) {
      if (this.bonsaiArchiveDeepCheckpointInterval == value) return this;
      return new ImmutableExtraStorageConfiguration.Unstable(
          this.fullFlatDbEnabled,
          this.codeStoredByCodeHashEnabled,
          this.bonsaiCrossBlockCacheEnabled,
          this.bonsaiCrossBlockCacheAccountSize,
          this.bonsaiCrossBlockCacheStorageSize,
          this.bonsaiArchiveStateProofsEnabled,
          this.bonsaiArchiveShallowCheckpointInterval,
          value);
    }

    /**
     * This instance is equal to all instances of {@code Unstable} that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(Object another) {
      if (this == another) return true;
      return another instanceof ImmutableExtraStorageConfiguration.Unstable
          && equalsByValue((ImmutableExtraStorageConfiguration.Unstable) another);
    }

    private boolean equalsByValue(ImmutableExtraStorageConfiguration.Unstable another) {
      return fullFlatDbEnabled == another.fullFlatDbEnabled
          && codeStoredByCodeHashEnabled == another.codeStoredByCodeHashEnabled
          && bonsaiCrossBlockCacheEnabled == another.bonsaiCrossBlockCacheEnabled
          && bonsaiCrossBlockCacheAccountSize == another.bonsaiCrossBlockCacheAccountSize
          && bonsaiCrossBlockCacheStorageSize == another.bonsaiCrossBlockCacheStorageSize
          && bonsaiArchiveStateProofsEnabled == another.bonsaiArchiveStateProofsEnabled
          && bonsaiArchiveShallowCheckpointInterval == another.bonsaiArchiveShallowCheckpointInterval
          && bonsaiArchiveDeepCheckpointInterval == another.bonsaiArchiveDeepCheckpointInterval;
    }

    /**
     * Computes a hash code from attributes: {@code fullFlatDbEnabled}, {@code
     * codeStoredByCodeHashEnabled}, {@code bonsaiCrossBlockCacheEnabled}, {@code
     * bonsaiCrossBlockCacheAccountSize}, {@code bonsaiCrossBlockCacheStorageSize}, {@code
     * bonsaiArchiveStateProofsEnabled}, {@code bonsaiArchiveShallowCheckpointInterval}, {@code
     * bonsaiArchiveDeepCheckpointInterval}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
      int h = 5381;
      h += (h << 5) + Booleans.hashCode(fullFlatDbEnabled);
      h += (h << 5) + Booleans.hashCode(codeStoredByCodeHashEnabled);
      h += (h << 5) + Booleans.hashCode(bonsaiCrossBlockCacheEnabled);
      h += (h << 5) + Longs.hashCode(bonsaiCrossBlockCacheAccountSize);
      h += (h << 5) + Longs.hashCode(bonsaiCrossBlockCacheStorageSize);
      h += (h << 5) + Booleans.hashCode(bonsaiArchiveStateProofsEnabled);
      h += (h << 5) + bonsaiArchiveShallowCheckpointInterval;
      h += (h << 5) + bonsaiArchiveDeepCheckpointInterval;
      return h;
    }

    /**
     * Prints the immutable value {@code Unstable} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString() {
      return MoreObjects.toStringHelper("Unstable")
          .omitNullValues()
          .add("fullFlatDbEnabled", fullFlatDbEnabled)
          .add("codeStoredByCodeHashEnabled", codeStoredByCodeHashEnabled)
          .add("bonsaiCrossBlockCacheEnabled", bonsaiCrossBlockCacheEnabled)
          .add("bonsaiCrossBlockCacheAccountSize", bonsaiCrossBlockCacheAccountSize)
          .add("bonsaiCrossBlockCacheStorageSize", bonsaiCrossBlockCacheStorageSize)
          .add("bonsaiArchiveStateProofsEnabled", bonsaiArchiveStateProofsEnabled)
          .add("bonsaiArchiveShallowCheckpointInterval", bonsaiArchiveShallowCheckpointInterval)
          .add("bonsaiArchiveDeepCheckpointInterval", bonsaiArchiveDeepCheckpointInterval)
          .toString();
    }

    /**
     * Construct a new immutable {@code Unstable} instance.
     *
     * @param instance The instance to copy
     * @return A copied immutable Unstable instance
     */
    public static ImmutableExtraStorageConfiguration.Unstable copyOf(ExtraStorageConfiguration.Unstable instance) {
      if (instance instanceof ImmutableExtraStorageConfiguration.Unstable) {
        return (ImmutableExtraStorageConfiguration.Unstable) instance;
      }
      return ImmutableExtraStorageConfiguration.Unstable.builder()
          .from(instance)
          .build();
    }

    /**
     * Creates a builder for {@link ImmutableExtraStorageConfiguration.Unstable Unstable}.
     * <pre>
     * Unstable.builder()
     *    .fullFlatDbEnabled(boolean) // optional {@link ExtraStorageConfiguration.Unstable#getFullFlatDbEnabled() fullFlatDbEnabled}
     *    .codeStoredByCodeHashEnabled(boolean) // optional {@link ExtraStorageConfiguration.Unstable#getCodeStoredByCodeHashEnabled() codeStoredByCodeHashEnabled}
     *    .bonsaiCrossBlockCacheEnabled(boolean) // optional {@link ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheEnabled() bonsaiCrossBlockCacheEnabled}
     *    .bonsaiCrossBlockCacheAccountSize(long) // optional {@link ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheAccountSize() bonsaiCrossBlockCacheAccountSize}
     *    .bonsaiCrossBlockCacheStorageSize(long) // optional {@link ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheStorageSize() bonsaiCrossBlockCacheStorageSize}
     *    .bonsaiArchiveStateProofsEnabled(boolean) // optional {@link ExtraStorageConfiguration.Unstable#getBonsaiArchiveStateProofsEnabled() bonsaiArchiveStateProofsEnabled}
     *    .bonsaiArchiveShallowCheckpointInterval(int) // optional {@link ExtraStorageConfiguration.Unstable#getBonsaiArchiveShallowCheckpointInterval() bonsaiArchiveShallowCheckpointInterval}
     *    .bonsaiArchiveDeepCheckpointInterval(int) // optional {@link ExtraStorageConfiguration.Unstable#getBonsaiArchiveDeepCheckpointInterval() bonsaiArchiveDeepCheckpointInterval}
     *    .build();
     * </pre>
     *
     * @return A new Unstable builder
     */
    public static ImmutableExtraStorageConfiguration.Unstable.Builder builder() {
      return new ImmutableExtraStorageConfiguration.Unstable.Builder();
    }

    /**
     * Builds instances of type {@link ImmutableExtraStorageConfiguration.Unstable Unstable}. Initialize
     * attributes and then invoke the {@link #build()} method to create an immutable instance.
     *
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or
     * collection, but instead used immediately to create instances.</em>
     */
    @Generated(from = "ExtraStorageConfiguration.Unstable", generator = "Immutables")
    public static final class Builder {
      private static final long OPT_BIT_FULL_FLAT_DB_ENABLED = 0x1L;
      private static final long OPT_BIT_CODE_STORED_BY_CODE_HASH_ENABLED = 0x2L;
      private static final long OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_ENABLED = 0x4L;
      private static final long OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_ACCOUNT_SIZE = 0x8L;
      private static final long OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_STORAGE_SIZE = 0x10L;
      private static final long OPT_BIT_BONSAI_ARCHIVE_STATE_PROOFS_ENABLED = 0x20L;
      private static final long OPT_BIT_BONSAI_ARCHIVE_SHALLOW_CHECKPOINT_INTERVAL = 0x40L;
      private static final long OPT_BIT_BONSAI_ARCHIVE_DEEP_CHECKPOINT_INTERVAL = 0x80L;
      private long optBits;

      private boolean fullFlatDbEnabled;
      private boolean codeStoredByCodeHashEnabled;
      private boolean bonsaiCrossBlockCacheEnabled;
      private long bonsaiCrossBlockCacheAccountSize;
      private long bonsaiCrossBlockCacheStorageSize;
      private boolean bonsaiArchiveStateProofsEnabled;
      private int bonsaiArchiveShallowCheckpointInterval;
      private int bonsaiArchiveDeepCheckpointInterval;

      private Builder() {
      }

      /**
       * Fill a builder with attribute values from the provided {@code Unstable} instance. Regular
       * attribute values will be replaced with those from the given instance.
       * @param instance The instance from which to copy values
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder from(ExtraStorageConfiguration.Unstable instance) {
        Objects.requireNonNull(instance, "instance");
        fullFlatDbEnabled(instance.getFullFlatDbEnabled());
        codeStoredByCodeHashEnabled(instance.getCodeStoredByCodeHashEnabled());
        bonsaiCrossBlockCacheEnabled(instance.getBonsaiCrossBlockCacheEnabled());
        bonsaiCrossBlockCacheAccountSize(instance.getBonsaiCrossBlockCacheAccountSize());
        bonsaiCrossBlockCacheStorageSize(instance.getBonsaiCrossBlockCacheStorageSize());
        bonsaiArchiveStateProofsEnabled(instance.getBonsaiArchiveStateProofsEnabled());
        bonsaiArchiveShallowCheckpointInterval(instance.getBonsaiArchiveShallowCheckpointInterval());
        bonsaiArchiveDeepCheckpointInterval(instance.getBonsaiArchiveDeepCheckpointInterval());
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getFullFlatDbEnabled()
       * fullFlatDbEnabled} attribute.
       * @param fullFlatDbEnabled The value for fullFlatDbEnabled 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder fullFlatDbEnabled(boolean fullFlatDbEnabled) {
        this.fullFlatDbEnabled = fullFlatDbEnabled;
        optBits |= OPT_BIT_FULL_FLAT_DB_ENABLED;
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getCodeStoredByCodeHashEnabled()
       * codeStoredByCodeHashEnabled} attribute.
       * @param codeStoredByCodeHashEnabled The value for codeStoredByCodeHashEnabled 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder codeStoredByCodeHashEnabled(boolean codeStoredByCodeHashEnabled) {
        this.codeStoredByCodeHashEnabled = codeStoredByCodeHashEnabled;
        optBits |= OPT_BIT_CODE_STORED_BY_CODE_HASH_ENABLED;
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheEnabled()
       * bonsaiCrossBlockCacheEnabled} attribute.
       * @param bonsaiCrossBlockCacheEnabled The value for bonsaiCrossBlockCacheEnabled 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder bonsaiCrossBlockCacheEnabled(boolean bonsaiCrossBlockCacheEnabled) {
        this.bonsaiCrossBlockCacheEnabled = bonsaiCrossBlockCacheEnabled;
        optBits |= OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_ENABLED;
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheAccountSize()
       * bonsaiCrossBlockCacheAccountSize} attribute.
       * @param bonsaiCrossBlockCacheAccountSize The value for bonsaiCrossBlockCacheAccountSize 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder bonsaiCrossBlockCacheAccountSize(long bonsaiCrossBlockCacheAccountSize) {
        this.bonsaiCrossBlockCacheAccountSize = bonsaiCrossBlockCacheAccountSize;
        optBits |= OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_ACCOUNT_SIZE;
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getBonsaiCrossBlockCacheStorageSize()
       * bonsaiCrossBlockCacheStorageSize} attribute.
       * @param bonsaiCrossBlockCacheStorageSize The value for bonsaiCrossBlockCacheStorageSize 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder bonsaiCrossBlockCacheStorageSize(long bonsaiCrossBlockCacheStorageSize) {
        this.bonsaiCrossBlockCacheStorageSize = bonsaiCrossBlockCacheStorageSize;
        optBits |= OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_STORAGE_SIZE;
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getBonsaiArchiveStateProofsEnabled()
       * bonsaiArchiveStateProofsEnabled} attribute.
       * @param bonsaiArchiveStateProofsEnabled The value for bonsaiArchiveStateProofsEnabled 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder bonsaiArchiveStateProofsEnabled(boolean bonsaiArchiveStateProofsEnabled) {
        this.bonsaiArchiveStateProofsEnabled = bonsaiArchiveStateProofsEnabled;
        optBits |= OPT_BIT_BONSAI_ARCHIVE_STATE_PROOFS_ENABLED;
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getBonsaiArchiveShallowCheckpointInterval()
       * bonsaiArchiveShallowCheckpointInterval} attribute.
       * @param bonsaiArchiveShallowCheckpointInterval The value for bonsaiArchiveShallowCheckpointInterval 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder bonsaiArchiveShallowCheckpointInterval(int bonsaiArchiveShallowCheckpointInterval) {
        this.bonsaiArchiveShallowCheckpointInterval = bonsaiArchiveShallowCheckpointInterval;
        optBits |= OPT_BIT_BONSAI_ARCHIVE_SHALLOW_CHECKPOINT_INTERVAL;
        return this;
      }

      /**
       * Initializes the value for the {@link ExtraStorageConfiguration.Unstable#getBonsaiArchiveDeepCheckpointInterval()
       * bonsaiArchiveDeepCheckpointInterval} attribute.
       * @param bonsaiArchiveDeepCheckpointInterval The value for bonsaiArchiveDeepCheckpointInterval 
       * @return {@code this} builder for use in a chained invocation
       */
      @CanIgnoreReturnValue 
      public final Builder bonsaiArchiveDeepCheckpointInterval(int bonsaiArchiveDeepCheckpointInterval) {
        this.bonsaiArchiveDeepCheckpointInterval = bonsaiArchiveDeepCheckpointInterval;
        optBits |= OPT_BIT_BONSAI_ARCHIVE_DEEP_CHECKPOINT_INTERVAL;
        return this;
      }

      /**
       * Builds a new {@link ImmutableExtraStorageConfiguration.Unstable Unstable}.
       * @return An immutable instance of Unstable
       * @throws java.lang.IllegalStateException if attribute initializers form a cycle
       */
      public ImmutableExtraStorageConfiguration.Unstable build() {
        return new ImmutableExtraStorageConfiguration.Unstable(this);
      }

      private boolean fullFlatDbEnabledIsSet() {
        return (optBits & OPT_BIT_FULL_FLAT_DB_ENABLED) != 0;
      }

      private boolean codeStoredByCodeHashEnabledIsSet() {
        return (optBits & OPT_BIT_CODE_STORED_BY_CODE_HASH_ENABLED) != 0;
      }

      private boolean bonsaiCrossBlockCacheEnabledIsSet() {
        return (optBits & OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_ENABLED) != 0;
      }

      private boolean bonsaiCrossBlockCacheAccountSizeIsSet() {
        return (optBits & OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_ACCOUNT_SIZE) != 0;
      }

      private boolean bonsaiCrossBlockCacheStorageSizeIsSet() {
        return (optBits & OPT_BIT_BONSAI_CROSS_BLOCK_CACHE_STORAGE_SIZE) != 0;
      }

      private boolean bonsaiArchiveStateProofsEnabledIsSet() {
        return (optBits & OPT_BIT_BONSAI_ARCHIVE_STATE_PROOFS_ENABLED) != 0;
      }

      private boolean bonsaiArchiveShallowCheckpointIntervalIsSet() {
        return (optBits & OPT_BIT_BONSAI_ARCHIVE_SHALLOW_CHECKPOINT_INTERVAL) != 0;
      }

      private boolean bonsaiArchiveDeepCheckpointIntervalIsSet() {
        return (optBits & OPT_BIT_BONSAI_ARCHIVE_DEEP_CHECKPOINT_INTERVAL) != 0;
      }
    }
  }

  private static final byte STAGE_INITIALIZING = -1;
  private static final byte STAGE_UNINITIALIZED = 0;
  private static final byte STAGE_INITIALIZED = 1;
}
