package org.hyperledger.besu.ethereum.mainnet;

import org.hyperledger.besu.plugin.services.MetricsSystem;

/**
 * What a block processor of one fork is built from. Transactions are not executed here, so none
 * of the parts is kept.
 */
public abstract class AbstractBlockProcessor implements BlockProcessor {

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
      final BalConfiguration balConfiguration) {}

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
      final MetricsSystem metricsSystem) {}
}
