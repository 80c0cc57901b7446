package org.hyperledger.besu.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.tuweni.bytes.Bytes;
import org.apache.tuweni.units.bigints.UInt256;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.Hash;
import org.hyperledger.besu.datatypes.Wei;

/**
 * A genesis file: the header fields of block 0, the accounts it allocates ({@code alloc}) and the
 * chain options ({@code config}). Keys are matched without regard to case; quantities may be JSON
 * integers, decimal strings or {@code 0x} hex strings; byte fields are hex strings.
 */
public final class GenesisConfig {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Map<String, JsonNode> fields;
  private final GenesisConfigOptions options;

  private GenesisConfig(final Map<String, JsonNode> fields) {
    this.fields = fields;
    this.options = new GenesisConfigOptions(object(field("config")));
  }

  /**
   * Reads a genesis file's JSON.
   *
   * @param json the JSON text
   * @return the genesis config
   * @throws IllegalArgumentException if the text is not a JSON object
   */
  public static GenesisConfig fromConfig(final String json) {
    final JsonNode root;
    try {
      root = MAPPER.readTree(json);
    } catch (final JsonProcessingException e) {
      throw new IllegalArgumentException("invalid genesis JSON: " + e.getOriginalMessage(), e);
    }
    if (root == null || !root.isObject()) {
      throw new IllegalArgumentException("the genesis must be a JSON object");
    }
    return new GenesisConfig(object(Optional.of(root)));
  }

  /**
   * Reads a genesis file.
   *
   * @param file the file
   * @return the genesis config
   * @throws UncheckedIOException if the file cannot be read
   */
  public static GenesisConfig fromFile(final Path file) {
    try {
      return fromConfig(Files.readString(file));
    } catch (final IOException e) {
      throw new UncheckedIOException("cannot read the genesis file " + file, e);
    }
  }

  /** The chain options, from the {@code config} object. */
  public GenesisConfigOptions getConfigOptions() {
    return options;
  }

  /** The allocated accounts, from the {@code alloc} object keyed by address. */
  public List<GenesisAccount> getAllocations() {
    final List<GenesisAccount> accounts = new ArrayList<>();
    object(field("alloc"))
        .forEach(
            (address, account) -> accounts.add(account(Address.fromHexString(address), account)));
    return accounts;
  }

  /** The {@code parentHash}, zero by default. */
  public Hash getParentHash() {
    return field("parentHash").map(node -> Hash.fromHexString(node.asText())).orElse(Hash.ZERO);
  }

  /** The {@code coinbase}, the zero address by default. */
  public Address getCoinbase() {
    return field("coinbase")
        .map(node -> Address.fromHexString(node.asText()))
        .orElse(Address.ZERO);
  }

  /** The {@code difficulty}, zero by default. */
  public UInt256 getDifficulty() {
    return field("difficulty").map(GenesisConfig::uint256).orElse(UInt256.ZERO);
  }

  /**
   * The {@code gasLimit}.
   *
   * @throws IllegalArgumentException if the genesis has none
   */
  public long getGasLimit() {
    return field("gasLimit")
        .map(GenesisConfig::longValue)
        .orElseThrow(() -> new IllegalArgumentException("the genesis has no gasLimit"));
  }

  /** The {@code timestamp}, 0 by default. */
  public long getTimestamp() {
    return longField("timestamp");
  }

  /** The {@code extraData}, empty by default. */
  public Bytes getExtraData() {
    return field("extraData").map(node -> Bytes.fromHexString(node.asText())).orElse(Bytes.EMPTY);
  }

  /** The {@code mixHash}, zero by default. */
  public Hash getMixHash() {
    return field("mixHash").map(node -> Hash.fromHexString(node.asText())).orElse(Hash.ZERO);
  }

  /** The {@code nonce}, 0 by default. */
  public long getNonce() {
    return longField("nonce");
  }

  /** The {@code baseFeePerGas}, if given. */
  public Optional<Wei> getBaseFeePerGas() {
    return field("baseFeePerGas").map(node -> Wei.of(uint256(node)));
  }

  /** The {@code blobGasUsed}, 0 by default. */
  public long getBlobGasUsed() {
    return longField("blobGasUsed");
  }

  /** The {@code excessBlobGas}, 0 by default. */
  public long getExcessBlobGas() {
    return longField("excessBlobGas");
  }

  /** The {@code parentBeaconBlockRoot}, zero by default. */
  public Hash getParentBeaconBlockRoot() {
    return field("parentBeaconBlockRoot")
        .map(node -> Hash.fromHexString(node.asText()))
        .orElse(Hash.ZERO);
  }

  private Optional<JsonNode> field(final String name) {
    return Optional.ofNullable(fields.get(name)).filter(node -> !node.isNull());
  }

  private long longField(final String name) {
    return field(name).map(GenesisConfig::longValue).orElse(0L);
  }

  private static GenesisAccount account(final Address address, final JsonNode json) {
    final Map<String, JsonNode> account = object(Optional.of(json));
    final Map<UInt256, UInt256> storage = new TreeMap<>();
    object(Optional.ofNullable(account.get("storage")))
        .forEach(
            (slot, value) ->
                storage.put(
                    UInt256.fromHexString(slot), UInt256.fromHexString(value.asText())));
    return new GenesisAccount(
        address,
        Optional.ofNullable(account.get("nonce")).map(GenesisConfig::longValue).orElse(0L),
        Optional.ofNullable(account.get("balance"))
            .map(node -> Wei.of(uint256(node)))
            .orElse(Wei.ZERO),
        Optional.ofNullable(account.get("code"))
            .map(node -> Bytes.fromHexString(node.asText()))
            .orElse(Bytes.EMPTY),
        storage);
  }

  /** The members of a JSON object by case-insensitive name; an absent object has none. */
  static Map<String, JsonNode> object(final Optional<JsonNode> node) {
    final Map<String, JsonNode> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    node.filter(JsonNode::isObject)
        .ifPresent(
            object -> object.properties().forEach(e -> members.put(e.getKey(), e.getValue())));
    return members;
  }

  /**
   * A non-negative quantity: a JSON integer, a decimal string or a {@code 0x} hex string.
   *
   * @throws IllegalArgumentException if the node is none of these
   */
  static BigInteger quantity(final JsonNode node) {
    final BigInteger value;
    if (node.isIntegralNumber()) {
      value = node.bigIntegerValue();
    } else if (node.isTextual()) {
      final String text = node.asText().trim();
      try {
        value =
            text.startsWith("0x") || text.startsWith("0X")
                ? new BigInteger(text.substring(2), 16)
                : new BigInteger(text);
      } catch (final NumberFormatException e) {
        throw new IllegalArgumentException("not a quantity: " + node, e);
      }
    } else {
      throw new IllegalArgumentException("not a quantity: " + node);
    }
    if (value.signum() < 0) {
      throw new IllegalArgumentException("negative quantity: " + node);
    }
    return value;
  }

  /** A quantity that fits a signed 64-bit integer. */
  static long longValue(final JsonNode node) {
    final BigInteger value = quantity(node);
    if (value.bitLength() > 63) {
      throw new IllegalArgumentException("quantity too large: " + node);
    }
    return value.longValueExact();
  }

  /** A quantity that fits 256 bits. */
  static UInt256 uint256(final JsonNode node) {
    final BigInteger value = quantity(node);
    if (value.bitLength() > 256) {
      throw new IllegalArgumentException("quantity too large: " + node);
    }
    return UInt256.valueOf(value);
  }
}
