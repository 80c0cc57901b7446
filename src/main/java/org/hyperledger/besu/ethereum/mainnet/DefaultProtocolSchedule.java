package org.hyperledger.besu.ethereum.mainnet;

import java.util.EnumSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.hyperledger.besu.config.GenesisConfigOptions;
import org.hyperledger.besu.ethereum.mainnet.ProtocolSpec.HeaderField;
import org.hyperledger.besu.plugin.services.MetricsSystem;

/**
 * The schedule of a network's genesis configuration: one spec for each fork it activates, by block
 * number up to London and by timestamp from Shanghai on.
 */
public final class DefaultProtocolSchedule implements ProtocolSchedule {

  /** The forks in activation order, with the header fields each adds. */
  private enum Fork {
    FRONTIER(config -> OptionalLong.of(0), false),
    HOMESTEAD(GenesisConfigOptions::getHomesteadBlockNumber, false),
    BYZANTIUM(GenesisConfigOptions::getByzantiumBlockNumber, false),
    CONSTANTINOPLE(GenesisConfigOptions::getConstantinopleBlockNumber, false),
    PETERSBURG(GenesisConfigOptions::getPetersburgBlockNumber, false),
    ISTANBUL(GenesisConfigOptions::getIstanbulBlockNumber, false),
    BERLIN(GenesisConfigOptions::getBerlinBlockNumber, false),
    LONDON(GenesisConfigOptions::getLondonBlockNumber, false, HeaderField.BASE_FEE),
    SHANGHAI(GenesisConfigOptions::getShanghaiTime, true, HeaderField.WITHDRAWALS_ROOT),
    CANCUN(
        GenesisConfigOptions::getCancunTime,
        true,
        HeaderField.BLOB_GAS,
        HeaderField.PARENT_BEACON_BLOCK_ROOT),
    PRAGUE(GenesisConfigOptions::getPragueTime, true, HeaderField.REQUESTS_HASH),
    OSAKA(GenesisConfigOptions::getOsakaTime, true),
    AMSTERDAM(GenesisConfigOptions::getAmsterdamTime, true, HeaderField.BAL_HASH);

    private final Function<GenesisConfigOptions, OptionalLong> activation;
    private final boolean byTimestamp;
    private final Set<HeaderField> addedFields;

    Fork(
        final Function<GenesisConfigOptions, OptionalLong> activation,
        final boolean byTimestamp,
        final HeaderField... addedFields) {
      this.activation = activation;
      this.byTimestamp = byTimestamp;
      this.addedFields = Set.of(addedFields);
    }
  }

  private final NavigableMap<Long, ProtocolSpec> byNumber = new TreeMap<>();
  private final NavigableMap<Long, ProtocolSpec> byTimestamp = new TreeMap<>();

  private DefaultProtocolSchedule(
      final GenesisConfigOptions config,
      final BalConfiguration balConfiguration,
      final MetricsSystem metricsSystem) {
    // A fork has the fields of every fork before it, configured or not: the optional header
    // fields are positional.
    final Set<HeaderField> fields = EnumSet.noneOf(HeaderField.class);
    for (final Fork fork : Fork.values()) {
      fields.addAll(fork.addedFields);
      final OptionalLong activation = fork.activation.apply(config);
      if (activation.isEmpty()) {
        continue;
      }
      final ProtocolSpec spec =
          new ProtocolSpecBuilder()
              .name(fork.name())
              .headerFields(fields)
              .blockProcessorBuilder(
                  new MainnetBlockProcessor.MainnetBlockProcessorBuilder(metricsSystem))
              .balConfiguration(balConfiguration)
              .build(this);
      // Of forks activated at the same point, the later one wins.
      (fork.byTimestamp ? byTimestamp : byNumber).put(activation.getAsLong(), spec);
    }
  }

  /**
   * Builds the schedule of a genesis configuration.
   *
   * @param config the genesis file's configuration
   * @param balConfiguration how block processors use block access lists
   * @param metricsSystem the metrics system of the block processors
   * @return the schedule
   */
  public static DefaultProtocolSchedule fromConfig(
      final GenesisConfigOptions config,
      final BalConfiguration balConfiguration,
      final MetricsSystem metricsSystem) {
    return new DefaultProtocolSchedule(config, balConfiguration, metricsSystem);
  }

  @Override
  public ProtocolSpec getByBlockNumberOrTimestamp(final long number, final long timestamp) {
    final Map.Entry<Long, ProtocolSpec> timed = byTimestamp.floorEntry(timestamp);
    return timed != null ? timed.getValue() : byNumber.floorEntry(number).getValue();
  }
}
