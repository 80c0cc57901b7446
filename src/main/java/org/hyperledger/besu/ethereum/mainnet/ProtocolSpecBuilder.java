package org.hyperledger.besu.ethereum.mainnet;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.hyperledger.besu.ethereum.core.ProcessableBlockHeader;

/** Assembles the rules of one fork. */
public class ProtocolSpecBuilder {

  /** Transactions are not executed, so no receipt is ever built. */
  private static final TransactionReceiptFactory NO_RECEIPTS = new TransactionReceiptFactory() {};

  private String name = "";
  private Set<ProtocolSpec.HeaderField> headerFields =
      EnumSet.noneOf(ProtocolSpec.HeaderField.class);
  private Optional<BlockProcessorBuilder> blockProcessorBuilder = Optional.empty();
  private BalConfiguration balConfiguration = ImmutableBalConfiguration.builder().build();

  public ProtocolSpecBuilder name(final String name) {
    this.name = name;
    return this;
  }

  public ProtocolSpecBuilder headerFields(final Set<ProtocolSpec.HeaderField> headerFields) {
    this.headerFields = headerFields;
    return this;
  }

  public ProtocolSpecBuilder blockProcessorBuilder(
      final BlockProcessorBuilder blockProcessorBuilder) {
    this.blockProcessorBuilder = Optional.of(blockProcessorBuilder);
    return this;
  }

  public ProtocolSpecBuilder balConfiguration(final BalConfiguration balConfiguration) {
    this.balConfiguration = balConfiguration;
    return this;
  }

  /**
   * Builds the rules, with the block processor made for them.
   *
   * @param protocolSchedule the schedule the rules belong to
   * @return the rules
   */
  public ProtocolSpec build(final ProtocolSchedule protocolSchedule) {
    final BlockProcessor blockProcessor =
        blockProcessorBuilder
            .orElseThrow(() -> new IllegalStateException("no block processor builder for " + name))
            .apply(
                new MainnetTransactionProcessor(),
                NO_RECEIPTS,
                ProcessableBlockHeader::getCoinbase,
                protocolSchedule,
                balConfiguration);
    return new ProtocolSpec(headerFields, blockProcessor);
  }

  /** Makes the block processor of a fork from its parts. */
  public interface BlockProcessorBuilder {

    BlockProcessor apply(
        MainnetTransactionProcessor transactionProcessor,
        TransactionReceiptFactory transactionReceiptFactory,
        MiningBeneficiaryCalculator miningBeneficiaryCalculator,
        ProtocolSchedule protocolSchedule,
        BalConfiguration balConfiguration);
  }
}
