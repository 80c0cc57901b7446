package org.hyperledger.besu.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Hash;

/**
 * The {@code config} object of a genesis file: the chain id, the block numbers of the forks
 * activated by number, the timestamps of those activated by time, the terminal total difficulty
 * and an optional trusted checkpoint.
 */
public final class GenesisConfigOptions {

  private final Map<String, JsonNode> fields;

  GenesisConfigOptions(final Map<String, JsonNode> fields) {
    this.fields = fields;
  }

  /**
   * A trusted block to sync from, the {@code checkpoint} object.
   *
   * @param number its {@code number}
   * @param hash its {@code hash}
   * @param totalDifficulty its {@code totalDifficulty}
   */
  public record CheckpointConfig(long number, Hash hash, UInt256 totalDifficulty) {}

  /** The {@code chainId}. */
  public Optional<BigInteger> getChainId() {
    return field("chainId").map(GenesisConfig::quantity);
  }

  /** The {@code homesteadBlock}. */
  public OptionalLong getHomesteadBlockNumber() {
    return number("homesteadBlock");
  }

  /** The {@code byzantiumBlock}. */
  public OptionalLong getByzantiumBlockNumber() {
    return number("byzantiumBlock");
  }

  /** The {@code constantinopleBlock}. */
  public OptionalLong getConstantinopleBlockNumber() {
    return number("constantinopleBlock");
  }

  /** The {@code petersburgBlock}. */
  public OptionalLong getPetersburgBlockNumber() {
    return number("petersburgBlock");
  }

  /** The {@code istanbulBlock}. */
  public OptionalLong getIstanbulBlockNumber() {
    return number("istanbulBlock");
  }

  /** The {@code berlinBlock}. */
  public OptionalLong getBerlinBlockNumber() {
    return number("berlinBlock");
  }

  /** The {@code londonBlock}, from which headers carry a base fee. */
  public OptionalLong getLondonBlockNumber() {
    return number("londonBlock");
  }

  /** The {@code shanghaiTime}, from which headers carry a withdrawals root. */
  public OptionalLong getShanghaiTime() {
    return number("shanghaiTime");
  }

  /** The {@code cancunTime}, from which headers carry blob gas and the parent beacon root. */
  public OptionalLong getCancunTime() {
    return number("cancunTime");
  }

  /** The {@code pragueTime}, from which headers carry a requests hash. */
  public OptionalLong getPragueTime() {
    return number("pragueTime");
  }

  /** The {@code osakaTime}. */
  public OptionalLong getOsakaTime() {
    return number("osakaTime");
  }

  /** The {@code amsterdamTime}, from which headers carry a block access list hash. */
  public OptionalLong getAmsterdamTime() {
    return number("amsterdamTime");
  }

  /** The {@code terminalTotalDifficulty}, the total difficulty that ends proof of work. */
  public Optional<UInt256> getTerminalTotalDifficulty() {
    return field("terminalTotalDifficulty").map(GenesisConfig::uint256);
  }

  /**
   * The {@code checkpoint}, if given.
   *
   * @throws IllegalArgumentException if it lacks one of its members
   */
  public Optional<CheckpointConfig> getCheckpoint() {
    return field("checkpoint")
        .map(node -> GenesisConfig.object(Optional.of(node)))
        .map(
            checkpoint ->
                new CheckpointConfig(
                    GenesisConfig.longValue(member(checkpoint, "number")),
                    Hash.fromHexString(member(checkpoint, "hash").asText()),
                    GenesisConfig.uint256(member(checkpoint, "totalDifficulty"))));
  }

  private Optional<JsonNode> field(final String name) {
    return Optional.ofNullable(fields.get(name)).filter(node -> !node.isNull());
  }

  private OptionalLong number(final String name) {
    return field(name)
        .map(node -> OptionalLong.of(GenesisConfig.longValue(node)))
        .orElse(OptionalLong.empty());
  }

  private static JsonNode member(final Map<String, JsonNode> object, final String name) {
    final JsonNode node = object.get(name);
    if (node == null || node.isNull()) {
      throw new IllegalArgumentException("the checkpoint has no " + name);
    }
    return node;
  }
}
