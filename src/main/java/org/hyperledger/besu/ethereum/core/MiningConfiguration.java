package org.hyperledger.besu.ethereum.core;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.plugin.services.TransactionSelectionService;
import org.hyperledger.besu.plugin.services.txselection.PluginTransactionSelector;
import org.hyperledger.besu.plugin.services.txselection.PluginTransactionSelectorFactory;
import org.hyperledger.besu.util.number.PositiveNumber;
import org.immutables.value.Value;

/**
 * How the node builds blocks: time limits for choosing transactions, the plugin selection service,
 * the values an operator may change while the node runs, and experimental settings.
 */
@Value.Immutable
public abstract class MiningConfiguration {

  /** Used when no service is given: accepts every transaction and ignores registrations. */
  private static final TransactionSelectionService NO_PLUGIN_SELECTION =
      new TransactionSelectionService() {
        @Override
        public PluginTransactionSelector createPluginTransactionSelector() {
          return PluginTransactionSelector.ACCEPT_ALL;
        }

        @Override
        public void registerPluginTransactionSelectorFactory(
            final PluginTransactionSelectorFactory pluginTransactionSelectorFactory) {
          // Nothing can be registered without a service.
        }
      };

  /**
   * The most blobs a built block may carry; empty leaves the limit to the fork's rules.
   *
   * @return the maximum number of blobs per block, if set
   */
  @Value.Default
  public OptionalInt getMaxBlobsPerBlock() {
    return OptionalInt.empty();
  }

  /**
   * Milliseconds a proof-of-stake block builder may spend choosing transactions; 5000 by default.
   *
   * @return the selection time limit in milliseconds
   */
  @Value.Default
  public PositiveNumber getPosBlockTxsSelectionMaxTime() {
    return new PositiveNumber(5_000);
  }

  /**
   * Percentage of the block period a proof-of-authority block builder may spend choosing
   * transactions; 75 by default.
   *
   * @return the selection time limit as a percentage of the block period
   */
  @Value.Default
  public PositiveNumber getPoaBlockTxsSelectionMaxTime() {
    return new PositiveNumber(75);
  }

  /**
   * Percentage of the selection time that plugin selectors may use; 100 (all of it) by default.
   *
   * @return the plugin selection time limit as a percentage of the selection time
   */
  @Value.Default
  public PositiveNumber getPluginBlockTxsSelectionMaxTime() {
    return new PositiveNumber(100);
  }

  /**
   * The service through which plugins take part in choosing transactions. By default one that
   * accepts every transaction and refuses registrations.
   *
   * @return the transaction selection service
   */
  @Value.Default
  public TransactionSelectionService getTransactionSelectionService() {
    return NO_PLUGIN_SELECTION;
  }

  /**
   * The values that may change while the node runs.
   *
   * @return the runtime values
   */
  @Value.Default
  protected MutableRuntimeValues getMutableRuntimeValues() {
    return new MutableRuntimeValues();
  }

  /**
   * The experimental settings.
   *
   * @return the unstable settings
   */
  @Value.Default
  public Unstable getUnstable() {
    return ImmutableMiningConfiguration.Unstable.builder().build();
  }

  /**
   * The starting values of the settings that may change while the node runs.
   *
   * @return the initial values
   */
  @Value.Default
  public MutableInitValues getMutableInitValues() {
    return ImmutableMiningConfiguration.MutableInitValues.builder().build();
  }

  /**
   * Starting values of the runtime-changeable settings. By default mining is off, extra data is
   * empty, the minimum gas price is 1000 wei and the minimum priority fee is zero; the optional
   * values are absent.
   */
  @Value.Immutable
  public interface MutableInitValues {

    /**
     * Whether the node builds blocks.
     *
     * @return {@code true} if mining is enabled
     */
    @Value.Default
    default boolean isMiningEnabled() {
      return false;
    }

    /**
     * The extra data put in built block headers.
     *
     * @return the extra data
     */
    @Value.Default
    default Bytes getExtraData() {
      return Bytes.EMPTY;
    }

    /**
     * The lowest gas price a transaction must pay to be put in a built block.
     *
     * @return the minimum gas price
     */
    @Value.Default
    default Wei getMinTransactionGasPrice() {
      return Wei.of(1_000);
    }

    /**
     * The lowest priority fee a transaction must pay to be put in a built block.
     *
     * @return the minimum priority fee per gas
     */
    @Value.Default
    default Wei getMinPriorityFeePerGas() {
      return Wei.ZERO;
    }

    /**
     * The most blobs one transaction may carry into a built block.
     *
     * @return the limit, if set
     */
    OptionalInt getMaxBlobsPerTransaction();

    /**
     * Seconds between blocks of a proof-of-authority network.
     *
     * @return the block period, if set
     */
    OptionalInt getBlockPeriodSeconds();

    /**
     * Seconds between blocks of a proof-of-authority network while no transaction waits.
     *
     * @return the empty block period, if set
     */
    OptionalInt getEmptyBlockPeriodSeconds();

    /**
     * The address credited with the rewards of built blocks.
     *
     * @return the coinbase, if set
     */
    Optional<Address> getCoinbase();

    /**
     * The gas limit built blocks move towards.
     *
     * @return the target gas limit, if set
     */
    OptionalLong getTargetGasLimit();
  }

  /**
   * Experimental block building settings. By default: ommers looked for up to 8 generations back,
   * 12 s slots, at most 12 000 ms to build a proof-of-stake block, rebuilt no more than every
   * 500 ms, and 1000 ms to finish a block when its payload is requested.
   */
  @Value.Immutable
  public interface Unstable {

    /**
     * How many generations back a block builder looks for ommers.
     *
     * @return the maximum ommer depth
     */
    @Value.Default
    default int getMaxOmmerDepth() {
      return 8;
    }

    /**
     * Milliseconds a proof-of-stake block may take to build.
     *
     * @return the block creation time limit
     */
    @Value.Default
    default long getPosBlockCreationMaxTime() {
      return 12_000L;
    }

    /**
     * Least milliseconds between two builds of the same proof-of-stake block.
     *
     * @return the minimum repetition interval
     */
    @Value.Default
    default long getPosBlockCreationRepetitionMinDuration() {
      return 500L;
    }

    /**
     * Seconds per proof-of-stake slot.
     *
     * @return the slot duration
     */
    @Value.Default
    default Integer getPosSlotDuration() {
      return 12;
    }

    /**
     * Milliseconds given to finish a block being built once its payload is requested.
     *
     * @return the finalization timeout
     */
    @Value.Default
    default long getPosBlockFinalizationTimeoutMs() {
      return 1_000L;
    }
  }

  /** The settings an operator may change while the node runs; this node changes none. */
  protected static final class MutableRuntimeValues {}
}
