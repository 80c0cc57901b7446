package org.hyperledger.besu.ethereum.mainnet;

import org.hyperledger.besu.metrics.noop.NoOpMetricsSystem;
import org.hyperledger.besu.plugin.services.MetricsSystem;

/** Holds what a block processor of one fork works with. */
public abstract class AbstractBlockProcessor implements BlockProcessor {

  protected final MainnetTransactionProcessor transactionProcessor;
  protected final TransactionReceiptFactory transactionReceiptFactory;
  protected final MiningBeneficiaryCalculator miningBeneficiaryCalculator;
  protected final ProtocolSchedule protocolSchedule;
  protected final BalConfiguration balConfiguration;
  protected final MetricsSystem metricsSystem;

  /**
   * Creates a processor that reports no metrics.
   *
   * @param transactionProcessor the transaction processor
   * @param transactionReceiptFactory the transaction receipt factory
   * @param miningBeneficiaryCalculator the mining beneficiary calculator
   * @param protocolSchedule the protocol schedule
   * @param balConfiguration how block access lists are used
   */
  protected AbstractBlockProcessor(
      final MainnetTransactionProcessor transactionProcessor,
      final TransactionReceiptFactory transactionReceiptFactory,
      final MiningBeneficiaryCalculator miningBeneficiaryCalculator,
      final ProtocolSchedule protocolSchedule,
      final BalConfiguration balConfiguration) {
    this(
        transactionProcessor,
        transactionReceiptFactory,
        miningBeneficiaryCalculator,
        protocolSchedule,
        balConfiguration,
        new NoOpMetricsSystem());
  }

  /**
   * Creates a processor.
   *
   * @param transactionProcessor the transaction processor
   * @param transactionReceiptFactory the transaction receipt factory
   * @param miningBeneficiaryCalculator the mining beneficiary calculator
   * @param protocolSchedule the protocol schedule
   * @param balConfiguration how block access lists are used
   * @param metricsSystem the metrics system
   */
  protected AbstractBlockProcessor(
      final MainnetTransactionProcessor transactionProcessor,
      final TransactionReceiptFactory transactionReceiptFactory,
      final MiningBeneficiaryCalculator miningBeneficiaryCalculator,
      final ProtocolSchedule protocolSchedule,
      final BalConfiguration balConfiguration,
      final MetricsSystem metricsSystem) {
    this.transactionProcessor = transactionProcessor;
    this.transactionReceiptFactory = transactionReceiptFactory;
    this.miningBeneficiaryCalculator = miningBeneficiaryCalculator;
    this.protocolSchedule = protocolSchedule;
    this.balConfiguration = balConfiguration;
    this.metricsSystem = metricsSystem;
  }
}
