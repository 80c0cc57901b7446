package org.hyperledger.besu.ethereum.mainnet;

import org.hyperledger.besu.plugin.services.MetricsSystem;

/**
 * Has no behaviour of its own; both constructors pass their arguments unchanged to
 * AbstractBlockProcessor.
 */
public class MainnetBlockProcessor extends AbstractBlockProcessor {

  /**
   * Creates a block processor without metrics.
   *
   * @param transactionProcessor the transaction processor
   * @param transactionReceiptFactory the transaction receipt factory
   * @param miningBeneficiaryCalculator the mining beneficiary calculator
   * @param protocolSchedule the protocol schedule
   */
  public MainnetBlockProcessor(
      final MainnetTransactionProcessor transactionProcessor,
      final TransactionReceiptFactory transactionReceiptFactory,
      final MiningBeneficiaryCalculator miningBeneficiaryCalculator,
      final ProtocolSchedule protocolSchedule,
      final BalConfiguration balConfiguration) {
    // Passes no metrics system, so what happens without one is up to the superclass.
    super(
        transactionProcessor,
        transactionReceiptFactory,
        miningBeneficiaryCalculator,
        protocolSchedule,
        balConfiguration);
  }

  /**
   * Creates a block processor with metrics.
   *
   * @param transactionProcessor the transaction processor
   * @param transactionReceiptFactory the transaction receipt factory
   * @param miningBeneficiaryCalculator the mining beneficiary calculator
   * @param protocolSchedule the protocol schedule
   * @param metricsSystem the metrics system
   */
  public MainnetBlockProcessor(
      final MainnetTransactionProcessor transactionProcessor,
      final TransactionReceiptFactory transactionReceiptFactory,
      final MiningBeneficiaryCalculator miningBeneficiaryCalculator,
      final ProtocolSchedule protocolSchedule,
      final BalConfiguration balConfiguration,
      final MetricsSystem metricsSystem) {
    super(
        transactionProcessor,
        transactionReceiptFactory,
        miningBeneficiaryCalculator,
        protocolSchedule,
        balConfiguration,
        metricsSystem);
  }

  public static final class MainnetBlockProcessorBuilder
      implements ProtocolSpecBuilder.BlockProcessorBuilder {
    /**
     * Fixed for the builder's lifetime and shared by every processor it creates, while apply
     * receives the other arguments on each call.
     */
    private final MetricsSystem metricsSystem;

    public MainnetBlockProcessorBuilder(final MetricsSystem metricsSystem) {
      this.metricsSystem = metricsSystem;
    }

    @Override
    public BlockProcessor apply(
        final MainnetTransactionProcessor transactionProcessor,
        final TransactionReceiptFactory transactionReceiptFactory,
        final MiningBeneficiaryCalculator miningBeneficiaryCalculator,
        final ProtocolSchedule protocolSchedule,
        final BalConfiguration balConfiguration) {
      // Always uses the constructor that takes metrics, so every processor this builder creates
      // reports to the one metrics system given when the builder was made.
      return new MainnetBlockProcessor(
          transactionProcessor,
          transactionReceiptFactory,
          miningBeneficiaryCalculator,
          protocolSchedule,
          balConfiguration,
          metricsSystem);
    }
  }
}
