package org.hyperledger.besu.ethereum.transaction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.AccessListEntry;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.VersionedHash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.core.json.ChainIdDeserializer;
import org.hyperledger.besu.ethereum.core.json.HexStringDeserializer;
import org.hyperledger.besu.ethereum.core.json.OptionalUnsignedLongDeserializer;
import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "CallParameter", generator = "Immutables")
@Immutable
@CheckReturnValue
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ImmutableCallParameter extends CallParameter {
  private final @Nullable BigInteger chainId;
  private final @Nullable Address sender;
  private final @Nullable Address to;
  private final @Nullable Long gas;
  private final @Nullable Wei maxPriorityFeePerGas;
  private final @Nullable Wei maxFeePerGas;
  private final @Nullable Wei maxFeePerBlobGas;
  private final @Nullable Wei gasPrice;
  private final @Nullable Wei value;
  private final @Nullable List<AccessListEntry> accessList;
  private final @Nullable List<VersionedHash> blobVersionedHashes;
  private final @Nullable Long nonce;
  private final @Nullable Boolean strict;
  private final @Nullable Bytes input;
  private final @Nullable Bytes data;
  private final transient Optional<Bytes> payload;

  private ImmutableCallParameter(
      @Nullable BigInteger chainId,
      @Nullable Address sender,
      @Nullable Address to,
      @Nullable Long gas,
      @Nullable Wei maxPriorityFeePerGas,
      @Nullable Wei maxFeePerGas,
      @Nullable Wei maxFeePerBlobGas,
      @Nullable Wei gasPrice,
      @Nullable Wei value,
      @Nullable List<AccessListEntry> accessList,
      @Nullable List<VersionedHash> blobVersionedHashes,
      @Nullable Long nonce,
      @Nullable Boolean strict,
      @Nullable Bytes input,
      @Nullable Bytes data) {
    this.chainId = chainId;
    this.sender = sender;
    this.to = to;
    this.gas = gas;
    this.maxPriorityFeePerGas = maxPriorityFeePerGas;
    this.maxFeePerGas = maxFeePerGas;
    this.maxFeePerBlobGas = maxFeePerBlobGas;
    this.gasPrice = gasPrice;
    this.value = value;
    this.accessList = accessList;
    this.blobVersionedHashes = blobVersionedHashes;
    this.nonce = nonce;
    this.strict = strict;
    this.input = input;
    this.data = data;
    this.payload = Objects.requireNonNull(super.getPayload(), "payload");
  }

  @JsonProperty("chainId")
  
  @JsonDeserialize(contentUsing = ChainIdDeserializer.class)
  @Override
  public Optional<BigInteger> getChainId() {
    return Optional.ofNullable(chainId);
  }

  @JsonProperty("from")
  @Override
  public Optional<Address> getSender() {
    return Optional.ofNullable(sender);
  }

  @JsonProperty("to")
  @Override
  public Optional<Address> getTo() {
    return Optional.ofNullable(to);
  }

  @JsonProperty("gas")
  @JsonDeserialize(using = OptionalUnsignedLongDeserializer.class)
  @Override
  public OptionalLong getGas() {
    return gas != null
        ? OptionalLong.of(gas)
        : OptionalLong.empty();
  }

  @JsonProperty("maxPriorityFeePerGas")
  @Override
  public Optional<Wei> getMaxPriorityFeePerGas() {
    return Optional.ofNullable(maxPriorityFeePerGas);
  }

  @JsonProperty("maxFeePerGas")
  @Override
  public Optional<Wei> getMaxFeePerGas() {
    return Optional.ofNullable(maxFeePerGas);
  }

  @JsonProperty("maxFeePerBlobGas")
  @Override
  public Optional<Wei> getMaxFeePerBlobGas() {
    return Optional.ofNullable(maxFeePerBlobGas);
  }

  @JsonProperty("gasPrice")
  @Override
  public Optional<Wei> getGasPrice() {
    return Optional.ofNullable(gasPrice);
  }

  @JsonProperty("value")
  @Override
  public Optional<Wei> getValue() {
    return Optional.ofNullable(value);
  }

  @JsonProperty("accessList")
  @Override
  public Optional<List<AccessListEntry>> getAccessList() {
    return Optional.ofNullable(accessList);
  }

  @JsonProperty("blobVersionedHashes")
  @Override
  public Optional<List<VersionedHash>> getBlobVersionedHashes() {
    return Optional.ofNullable(blobVersionedHashes);
  }

  @JsonProperty("nonce")
  @JsonDeserialize(using = OptionalUnsignedLongDeserializer.class)
  @Override
  public OptionalLong getNonce() {
    return nonce != null
        ? OptionalLong.of(nonce)
        : OptionalLong.empty();
  }

  @JsonProperty("strict")
  @Override
  public Optional<Boolean> getStrict() {
    return Optional.ofNullable(strict);
  }

  @JsonProperty("input")
  @JsonDeserialize(contentUsing = HexStringDeserializer.class)
  @Override
  protected Optional<Bytes> getInput() {
    return Optional.ofNullable(input);
  }

  @JsonProperty("data")
  @JsonDeserialize(contentUsing = HexStringDeserializer.class)
  @Override
  protected Optional<Bytes> getData() {
    return Optional.ofNullable(data);
  }

  @JsonProperty("payload")
  @Override
  public Optional<Bytes> getPayload() {
    return payload;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getChainId() chainId} attribute.
   * An equals check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for chainId
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withChainId(BigInteger value) {
    BigInteger newValue = Objects.requireNonNull(value, "chainId");
    if (Objects.equals(this.chainId, newValue)) return this;
    return validate(new ImmutableCallParameter(
        newValue,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getChainId() chainId} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for chainId
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withChainId(Optional<? extends BigInteger> optional) {
    BigInteger value = optional.orElse(null);
    if (Objects.equals(this.chainId, value)) return this;
    return validate(new ImmutableCallParameter(
        value,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getSender() sender} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for sender
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withSender(Address value) {
    Address newValue = Objects.requireNonNull(value, "sender");
    if (this.sender == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        newValue,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getSender() sender} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for sender
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withSender(Optional<? extends Address> optional) {
    Address value = optional.orElse(null);
    if (this.sender == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        value,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getTo() to} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for to
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withTo(Address value) {
    Address newValue = Objects.requireNonNull(value, "to");
    if (this.to == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        newValue,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getTo() to} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for to
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withTo(Optional<? extends Address> optional) {
    Address value = optional.orElse(null);
    if (this.to == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        value,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link CallParameter#getGas() gas} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param value The value for gas
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withGas(long value) {
    Long newValue = value;
    if (Objects.equals(this.gas, newValue)) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        newValue,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getGas() gas} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param opt An optional value for gas
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withGas(OptionalLong opt) {
    Long value = opt.isPresent() ? opt.getAsLong() : null;
    if (Objects.equals(this.gas, value)) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        value,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for maxPriorityFeePerGas
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withMaxPriorityFeePerGas(Wei value) {
    Wei newValue = Objects.requireNonNull(value, "maxPriorityFeePerGas");
    if (this.maxPriorityFeePerGas == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        newValue,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for maxPriorityFeePerGas
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withMaxPriorityFeePerGas(Optional<? extends Wei> optional) {
    Wei value = optional.orElse(null);
    if (this.maxPriorityFeePerGas == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        value,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getMaxFeePerGas() maxFeePerGas} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for maxFeePerGas
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withMaxFeePerGas(Wei value) {
    Wei newValue = Objects.requireNonNull(value, "maxFeePerGas");
    if (this.maxFeePerGas == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        newValue,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getMaxFeePerGas() maxFeePerGas} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for maxFeePerGas
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withMaxFeePerGas(Optional<? extends Wei> optional) {
    Wei value = optional.orElse(null);
    if (this.maxFeePerGas == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        value,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for maxFeePerBlobGas
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withMaxFeePerBlobGas(Wei value) {
    Wei newValue = Objects.requireNonNull(value, "maxFeePerBlobGas");
    if (this.maxFeePerBlobGas == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        newValue,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for maxFeePerBlobGas
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withMaxFeePerBlobGas(Optional<? extends Wei> optional) {
    Wei value = optional.orElse(null);
    if (this.maxFeePerBlobGas == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        value,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getGasPrice() gasPrice} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for gasPrice
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withGasPrice(Wei value) {
    Wei newValue = Objects.requireNonNull(value, "gasPrice");
    if (this.gasPrice == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        newValue,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getGasPrice() gasPrice} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for gasPrice
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withGasPrice(Optional<? extends Wei> optional) {
    Wei value = optional.orElse(null);
    if (this.gasPrice == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        value,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getValue() value} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for value
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withValue(Wei value) {
    Wei newValue = Objects.requireNonNull(value, "value");
    if (this.value == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        newValue,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getValue() value} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for value
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withValue(Optional<? extends Wei> optional) {
    Wei value = optional.orElse(null);
    if (this.value == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getAccessList() accessList} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for accessList
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withAccessList(List<AccessListEntry> value) {
    List<AccessListEntry> newValue = Objects.requireNonNull(value, "accessList");
    if (this.accessList == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        newValue,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getAccessList() accessList} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for accessList
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withAccessList(Optional<? extends List<AccessListEntry>> optional) {
    List<AccessListEntry> value = optional.orElse(null);
    if (this.accessList == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        value,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for blobVersionedHashes
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withBlobVersionedHashes(List<VersionedHash> value) {
    List<VersionedHash> newValue = Objects.requireNonNull(value, "blobVersionedHashes");
    if (this.blobVersionedHashes == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        newValue,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for blobVersionedHashes
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withBlobVersionedHashes(Optional<? extends List<VersionedHash>> optional) {
    List<VersionedHash> value = optional.orElse(null);
    if (this.blobVersionedHashes == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        value,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link CallParameter#getNonce() nonce} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param value The value for nonce
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withNonce(long value) {
    Long newValue = value;
    if (Objects.equals(this.nonce, newValue)) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        newValue,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getNonce() nonce} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param opt An optional value for nonce
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withNonce(OptionalLong opt) {
    Long value = opt.isPresent() ? opt.getAsLong() : null;
    if (Objects.equals(this.nonce, value)) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        value,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <i>present</i> value for the optional {@link CallParameter#getStrict() strict} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param value The value for strict
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withStrict(boolean value) {
    Boolean newValue = value;
    if (Objects.equals(this.strict, newValue)) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        newValue,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getStrict() strict} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for strict
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withStrict(Optional<Boolean> optional) {
    Boolean value = optional.orElse(null);
    if (Objects.equals(this.strict, value)) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        value,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getInput() input} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for input
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withInput(Bytes value) {
    Bytes newValue = Objects.requireNonNull(value, "input");
    if (this.input == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        newValue,
        this.data));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getInput() input} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for input
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withInput(Optional<? extends Bytes> optional) {
    Bytes value = optional.orElse(null);
    if (this.input == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        value,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getData() data} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for data
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCallParameter withData(Bytes value) {
    Bytes newValue = Objects.requireNonNull(value, "data");
    if (this.data == newValue) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        newValue));
  }

  /**
   * Copy the current immutable object by setting an optional value for the {@link CallParameter#getData() data} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for data
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withData(Optional<? extends Bytes> optional) {
    Bytes value = optional.orElse(null);
    if (this.data == value) return this;
    return validate(new ImmutableCallParameter(
        this.chainId,
        this.sender,
        this.to,
        this.gas,
        this.maxPriorityFeePerGas,
        this.maxFeePerGas,
        this.maxFeePerBlobGas,
        this.gasPrice,
        this.value,
        this.accessList,
        this.blobVersionedHashes,
        this.nonce,
        this.strict,
        this.input,
        value));
  }

  /**
   * This instance is equal to all instances of {@code ImmutableCallParameter} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCallParameter
        && equalTo(0, (ImmutableCallParameter) another);
  }

  private boolean equalTo(int synthetic, ImmutableCallParameter another) {
    return Objects.equals(chainId, another.chainId)
        && Objects.equals(sender, another.sender)
        && Objects.equals(to, another.to)
        && Objects.equals(gas, another.gas)
        && Objects.equals(maxPriorityFeePerGas, another.maxPriorityFeePerGas)
        && Objects.equals(maxFeePerGas, another.maxFeePerGas)
        && Objects.equals(maxFeePerBlobGas, another.maxFeePerBlobGas)
        && Objects.equals(gasPrice, another.gasPrice)
        && Objects.equals(value, another.value)
        && Objects.equals(accessList, another.accessList)
        && Objects.equals(blobVersionedHashes, another.blobVersionedHashes)
        && Objects.equals(nonce, another.nonce)
        && Objects.equals(strict, another.strict)
        && Objects.equals(input, another.input)
        && Objects.equals(data, another.data)
        && payload.equals(another.payload);
  }

  /**
   * Computes a hash code from attributes: {@code chainId}, {@code sender}, {@code to}, {@code gas}, {@code maxPriorityFeePerGas}, {@code maxFeePerGas}, {@code maxFeePerBlobGas}, {@code gasPrice}, {@code value}, {@code accessList}, {@code blobVersionedHashes}, {@code nonce}, {@code strict}, {@code input}, {@code data}, {@code payload}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + Objects.hashCode(chainId);
    h += (h << 5) + Objects.hashCode(sender);
    h += (h << 5) + Objects.hashCode(to);
    h += (h << 5) + Objects.hashCode(gas);
    h += (h << 5) + Objects.hashCode(maxPriorityFeePerGas);
    h += (h << 5) + Objects.hashCode(maxFeePerGas);
    h += (h << 5) + Objects.hashCode(maxFeePerBlobGas);
    h += (h << 5) + Objects.hashCode(gasPrice);
    h += (h << 5) + Objects.hashCode(value);
    h += (h << 5) + Objects.hashCode(accessList);
    h += (h << 5) + Objects.hashCode(blobVersionedHashes);
    h += (h << 5) + Objects.hashCode(nonce);
    h += (h << 5) + Objects.hashCode(strict);
    h += (h << 5) + Objects.hashCode(input);
    h += (h << 5) + Objects.hashCode(data);
    h += (h << 5) + payload.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code CallParameter} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("CallParameter")
        .omitNullValues()
        .add("chainId", chainId)
        .add("sender", sender)
        .add("to", to)
        .add("gas", gas)
        .add("maxPriorityFeePerGas", maxPriorityFeePerGas)
        .add("maxFeePerGas", maxFeePerGas)
        .add("maxFeePerBlobGas", maxFeePerBlobGas)
        .add("gasPrice", gasPrice)
        .add("value", value)
        .add("accessList", accessList)
        .add("blobVersionedHashes", blobVersionedHashes)
        .add("nonce", nonce)
        .add("strict", strict)
        .add("input", input)
        .add("data", data)
        .add("payload", payload)
        .toString();
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
  @Generated(from = "CallParameter", generator = "Immutables")
  static final class Json extends CallParameter {
    @Nullable Optional<BigInteger> chainId = Optional.empty();
    @Nullable Optional<Address> sender = Optional.empty();
    @Nullable Optional<Address> to = Optional.empty();
    @Nullable OptionalLong gas = OptionalLong.empty();
    @Nullable Optional<Wei> maxPriorityFeePerGas = Optional.empty();
    @Nullable Optional<Wei> maxFeePerGas = Optional.empty();
    @Nullable Optional<Wei> maxFeePerBlobGas = Optional.empty();
    @Nullable Optional<Wei> gasPrice = Optional.empty();
    @Nullable Optional<Wei> value = Optional.empty();
    @Nullable Optional<List<AccessListEntry>> accessList = Optional.empty();
    @Nullable Optional<List<VersionedHash>> blobVersionedHashes = Optional.empty();
    @Nullable OptionalLong nonce = OptionalLong.empty();
    @Nullable Optional<Boolean> strict = Optional.empty();
    @Nullable Optional<Bytes> input = Optional.empty();
    @Nullable Optional<Bytes> data = Optional.empty();
    @JsonProperty("chainId")
    @JsonDeserialize(contentUsing = ChainIdDeserializer.class)
    public void setChainId(Optional<BigInteger> chainId) {
      this.chainId = chainId;
    }
    @JsonProperty("from")
    public void setSender(Optional<Address> sender) {
      this.sender = sender;
    }
    @JsonProperty("to")
    public void setTo(Optional<Address> to) {
      this.to = to;
    }
    @JsonProperty("gas")
    @JsonDeserialize(using = OptionalUnsignedLongDeserializer.class)
    public void setGas(OptionalLong gas) {
      this.gas = gas;
    }
    @JsonProperty("maxPriorityFeePerGas")
    public void setMaxPriorityFeePerGas(Optional<Wei> maxPriorityFeePerGas) {
      this.maxPriorityFeePerGas = maxPriorityFeePerGas;
    }
    @JsonProperty("maxFeePerGas")
    public void setMaxFeePerGas(Optional<Wei> maxFeePerGas) {
      this.maxFeePerGas = maxFeePerGas;
    }
    @JsonProperty("maxFeePerBlobGas")
    public void setMaxFeePerBlobGas(Optional<Wei> maxFeePerBlobGas) {
      this.maxFeePerBlobGas = maxFeePerBlobGas;
    }
    @JsonProperty("gasPrice")
    public void setGasPrice(Optional<Wei> gasPrice) {
      this.gasPrice = gasPrice;
    }
    @JsonProperty("value")
    public void setValue(Optional<Wei> value) {
      this.value = value;
    }
    @JsonProperty("accessList")
    public void setAccessList(Optional<List<AccessListEntry>> accessList) {
      this.accessList = accessList;
    }
    @JsonProperty("blobVersionedHashes")
    public void setBlobVersionedHashes(Optional<List<VersionedHash>> blobVersionedHashes) {
      this.blobVersionedHashes = blobVersionedHashes;
    }
    @JsonProperty("nonce")
    @JsonDeserialize(using = OptionalUnsignedLongDeserializer.class)
    public void setNonce(OptionalLong nonce) {
      this.nonce = nonce;
    }
    @JsonProperty("strict")
    public void setStrict(Optional<Boolean> strict) {
      this.strict = strict;
    }
    @JsonProperty("input")
    @JsonDeserialize(contentUsing = HexStringDeserializer.class)
    public void setInput(Optional<Bytes> input) {
      this.input = input;
    }
    @JsonProperty("data")
    @JsonDeserialize(contentUsing = HexStringDeserializer.class)
    public void setData(Optional<Bytes> data) {
      this.data = data;
    }
    @Override
    public Optional<BigInteger> getChainId() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Address> getSender() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Address> getTo() { throw new UnsupportedOperationException(); }
    @Override
    public OptionalLong getGas() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Wei> getMaxPriorityFeePerGas() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Wei> getMaxFeePerGas() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Wei> getMaxFeePerBlobGas() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Wei> getGasPrice() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Wei> getValue() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<List<AccessListEntry>> getAccessList() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<List<VersionedHash>> getBlobVersionedHashes() { throw new UnsupportedOperationException(); }
    @Override
    public OptionalLong getNonce() { throw new UnsupportedOperationException(); }
    @Override
    public Optional<Boolean> getStrict() { throw new UnsupportedOperationException(); }
    @Override
    protected Optional<Bytes> getInput() { throw new UnsupportedOperationException(); }
    @Override
    protected Optional<Bytes> getData() { throw new UnsupportedOperationException(); }
    @JsonIgnore
    @Override
    public Optional<Bytes> getPayload() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableCallParameter fromJson(Json json) {
    Builder builder = ImmutableCallParameter.builder();
    if (json.chainId != null) {
      builder.chainId(json.chainId);
    }
    if (json.sender != null) {
      builder.sender(json.sender);
    }
    if (json.to != null) {
      builder.to(json.to);
    }
    if (json.gas != null) {
      builder.gas(json.gas);
    }
    if (json.maxPriorityFeePerGas != null) {
      builder.maxPriorityFeePerGas(json.maxPriorityFeePerGas);
    }
    if (json.maxFeePerGas != null) {
      builder.maxFeePerGas(json.maxFeePerGas);
    }
    if (json.maxFeePerBlobGas != null) {
      builder.maxFeePerBlobGas(json.maxFeePerBlobGas);
    }
    if (json.gasPrice != null) {
      builder.gasPrice(json.gasPrice);
    }
    if (json.value != null) {
      builder.value(json.value);
    }
    if (json.accessList != null) {
      builder.accessList(json.accessList);
    }
    if (json.blobVersionedHashes != null) {
      builder.blobVersionedHashes(json.blobVersionedHashes);
    }
    if (json.nonce != null) {
      builder.nonce(json.nonce);
    }
    if (json.strict != null) {
      builder.strict(json.strict);
    }
    if (json.input != null) {
      builder.input(json.input);
    }
    if (json.data != null) {
      builder.data(json.data);
    }
    return builder.build();
  }

  private static ImmutableCallParameter validate(ImmutableCallParameter instance) {
    instance.check();
    return instance;
  }

  /**
   * Creates an immutable copy of a {@link CallParameter} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable CallParameter instance
   */
  public static ImmutableCallParameter copyOf(CallParameter instance) {
    if (instance instanceof ImmutableCallParameter) {
      return (ImmutableCallParameter) instance;
    }
    return ImmutableCallParameter.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableCallParameter ImmutableCallParameter}.
   * <pre>
   * ImmutableCallParameter.builder()
   *    .chainId(java.math.BigInteger | java.util.Optional[java.math.BigInteger]) // optional {@link CallParameter#getChainId() chainId}
   *    .sender(org.hyperledger.besu.datatypes.Address | java.util.Optional[org.hyperledger.besu.datatypes.Address]) // optional {@link CallParameter#getSender() sender}
   *    .to(org.hyperledger.besu.datatypes.Address | java.util.Optional[org.hyperledger.besu.datatypes.Address]) // optional {@link CallParameter#getTo() to}
   *    .gas(long | OptionalLong) // optional {@link CallParameter#getGas() gas}
   *    .maxPriorityFeePerGas(org.hyperledger.besu.datatypes.Wei | java.util.Optional[org.hyperledger.besu.datatypes.Wei]) // optional {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas}
   *    .maxFeePerGas(org.hyperledger.besu.datatypes.Wei | java.util.Optional[org.hyperledger.besu.datatypes.Wei]) // optional {@link CallParameter#getMaxFeePerGas() maxFeePerGas}
   *    .maxFeePerBlobGas(org.hyperledger.besu.datatypes.Wei | java.util.Optional[org.hyperledger.besu.datatypes.Wei]) // optional {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas}
   *    .gasPrice(org.hyperledger.besu.datatypes.Wei | java.util.Optional[org.hyperledger.besu.datatypes.Wei]) // optional {@link CallParameter#getGasPrice() gasPrice}
   *    .value(org.hyperledger.besu.datatypes.Wei | java.util.Optional[org.hyperledger.besu.datatypes.Wei]) // optional {@link CallParameter#getValue() value}
   *    .accessList(List&amp;lt;org.hyperledger.besu.datatypes.AccessListEntry&amp;gt; | java.util.Optional[List&amp;lt;org.hyperledger.besu.datatypes.AccessListEntry&amp;gt;]) // optional {@link CallParameter#getAccessList() accessList}
   *    .blobVersionedHashes(List&amp;lt;org.hyperledger.besu.datatypes.VersionedHash&amp;gt; | java.util.Optional[List&amp;lt;org.hyperledger.besu.datatypes.VersionedHash&amp;gt;]) // optional {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes}
   *    .nonce(long | OptionalLong) // optional {@link CallParameter#getNonce() nonce}
   *    .strict(boolean | java.util.Optional[boolean]) // optional {@link CallParameter#getStrict() strict}
   *    .input(org.apache.tuweni.bytes.Bytes | java.util.Optional[org.apache.tuweni.bytes.Bytes]) // optional {@link CallParameter#getInput() input}
   *    .data(org.apache.tuweni.bytes.Bytes | java.util.Optional[org.apache.tuweni.bytes.Bytes]) // optional {@link CallParameter#getData() data}
   *    .build();
   * </pre>
   * @return A new ImmutableCallParameter builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link ImmutableCallParameter ImmutableCallParameter}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "CallParameter", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {
    private @Nullable BigInteger chainId;
    private @Nullable Address sender;
    private @Nullable Address to;
    private @Nullable Long gas;
    private @Nullable Wei maxPriorityFeePerGas;
    private @Nullable Wei maxFeePerGas;
    private @Nullable Wei maxFeePerBlobGas;
    private @Nullable Wei gasPrice;
    private @Nullable Wei value;
    private @Nullable List<AccessListEntry> accessList;
    private @Nullable List<VersionedHash> blobVersionedHashes;
    private @Nullable Long nonce;
    private @Nullable Boolean strict;
    private @Nullable Bytes input;
    private @Nullable Bytes data;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code CallParameter} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(CallParameter instance) {
      Objects.requireNonNull(instance, "instance");
      {
        Optional<BigInteger> optional = instance.getChainId();
        if (optional.isPresent()) {
          chainId(optional);
        }
      }
      {
        Optional<Address> optional = instance.getSender();
        if (optional.isPresent()) {
          sender(optional);
        }
      }
      {
        Optional<Address> optional = instance.getTo();
        if (optional.isPresent()) {
          to(optional);
        }
      }
      {
        OptionalLong optional = instance.getGas();
        if (optional.isPresent()) {
          gas(optional);
        }
      }
      {
        Optional<Wei> optional = instance.getMaxPriorityFeePerGas();
        if (optional.isPresent()) {
          maxPriorityFeePerGas(optional);
        }
      }
      {
        Optional<Wei> optional = instance.getMaxFeePerGas();
        if (optional.isPresent()) {
          maxFeePerGas(optional);
        }
      }
      {
        Optional<Wei> optional = instance.getMaxFeePerBlobGas();
        if (optional.isPresent()) {
          maxFeePerBlobGas(optional);
        }
      }
      {
        Optional<Wei> optional = instance.getGasPrice();
        if (optional.isPresent()) {
          gasPrice(optional);
        }
      }
      {
        Optional<Wei> optional = instance.getValue();
        if (optional.isPresent()) {
          value(optional);
        }
      }
      {
        Optional<List<AccessListEntry>> optional = instance.getAccessList();
        if (optional.isPresent()) {
          accessList(optional);
        }
      }
      {
        Optional<List<VersionedHash>> optional = instance.getBlobVersionedHashes();
        if (optional.isPresent()) {
          blobVersionedHashes(optional);
        }
      }
      {
        OptionalLong optional = instance.getNonce();
        if (optional.isPresent()) {
          nonce(optional);
        }
      }
      {
        Optional<Boolean> optional = instance.getStrict();
        if (optional.isPresent()) {
          strict(optional);
        }
      }
      {
        Optional<Bytes> optional = instance.getInput();
        if (optional.isPresent()) {
          input(optional);
        }
      }
      {
        Optional<Bytes> optional = instance.getData();
        if (optional.isPresent()) {
          data(optional);
        }
      }
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getChainId() chainId} attribute.
     * @param chainId The value for chainId 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder chainId(BigInteger chainId) {
      this.chainId = Objects.requireNonNull(chainId, "chainId");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getChainId() chainId} to chainId.
     * @param chainId The value for chainId
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("chainId")
    @JsonDeserialize(contentUsing = ChainIdDeserializer.class)
    public final Builder chainId(Optional<? extends BigInteger> chainId) {
      this.chainId = chainId.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getSender() sender} attribute.
     * @param sender The value for sender 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder sender(Address sender) {
      this.sender = Objects.requireNonNull(sender, "sender");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getSender() sender} to sender.
     * @param sender The value for sender
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("from")
    public final Builder sender(Optional<? extends Address> sender) {
      this.sender = sender.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getTo() to} attribute.
     * @param to The value for to 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder to(Address to) {
      this.to = Objects.requireNonNull(to, "to");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getTo() to} to to.
     * @param to The value for to
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("to")
    public final Builder to(Optional<? extends Address> to) {
      this.to = to.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getGas() gas} to gas.
     * @param gas The value for gas
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder gas(long gas) {
      this.gas = gas;
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getGas() gas} to gas.
     * @param gas The value for gas
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("gas")
    @JsonDeserialize(using = OptionalUnsignedLongDeserializer.class)
    public final Builder gas(OptionalLong gas) {
      this.gas = gas.isPresent() ? gas.getAsLong() : null;
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas} attribute.
     * @param maxPriorityFeePerGas The value for maxPriorityFeePerGas 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder maxPriorityFeePerGas(Wei maxPriorityFeePerGas) {
      this.maxPriorityFeePerGas = Objects.requireNonNull(maxPriorityFeePerGas, "maxPriorityFeePerGas");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas} to maxPriorityFeePerGas.
     * @param maxPriorityFeePerGas The value for maxPriorityFeePerGas
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("maxPriorityFeePerGas")
    public final Builder maxPriorityFeePerGas(Optional<? extends Wei> maxPriorityFeePerGas) {
      this.maxPriorityFeePerGas = maxPriorityFeePerGas.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getMaxFeePerGas() maxFeePerGas} attribute.
     * @param maxFeePerGas The value for maxFeePerGas 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder maxFeePerGas(Wei maxFeePerGas) {
      this.maxFeePerGas = Objects.requireNonNull(maxFeePerGas, "maxFeePerGas");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getMaxFeePerGas() maxFeePerGas} to maxFeePerGas.
     * @param maxFeePerGas The value for maxFeePerGas
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("maxFeePerGas")
    public final Builder maxFeePerGas(Optional<? extends Wei> maxFeePerGas) {
      this.maxFeePerGas = maxFeePerGas.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas} attribute.
     * @param maxFeePerBlobGas The value for maxFeePerBlobGas 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder maxFeePerBlobGas(Wei maxFeePerBlobGas) {
      this.maxFeePerBlobGas = Objects.requireNonNull(maxFeePerBlobGas, "maxFeePerBlobGas");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas} to maxFeePerBlobGas.
     * @param maxFeePerBlobGas The value for maxFeePerBlobGas
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("maxFeePerBlobGas")
    public final Builder maxFeePerBlobGas(Optional<? extends Wei> maxFeePerBlobGas) {
      this.maxFeePerBlobGas = maxFeePerBlobGas.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getGasPrice() gasPrice} attribute.
     * @param gasPrice The value for gasPrice 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder gasPrice(Wei gasPrice) {
      this.gasPrice = Objects.requireNonNull(gasPrice, "gasPrice");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getGasPrice() gasPrice} to gasPrice.
     * @param gasPrice The value for gasPrice
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("gasPrice")
    public final Builder gasPrice(Optional<? extends Wei> gasPrice) {
      this.gasPrice = gasPrice.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getValue() value} attribute.
     * @param value The value for value 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder value(Wei value) {
      this.value = Objects.requireNonNull(value, "value");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getValue() value} to value.
     * @param value The value for value
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("value")
    public final Builder value(Optional<? extends Wei> value) {
      this.value = value.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getAccessList() accessList} attribute.
     * @param accessList The value for accessList 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder accessList(List<AccessListEntry> accessList) {
      this.accessList = Objects.requireNonNull(accessList, "accessList");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getAccessList() accessList} to accessList.
     * @param accessList The value for accessList
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("accessList")
    public final Builder accessList(Optional<? extends List<AccessListEntry>> accessList) {
      this.accessList = accessList.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes} attribute.
     * @param blobVersionedHashes The value for blobVersionedHashes 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder blobVersionedHashes(List<VersionedHash> blobVersionedHashes) {
      this.blobVersionedHashes = Objects.requireNonNull(blobVersionedHashes, "blobVersionedHashes");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes} to blobVersionedHashes.
     * @param blobVersionedHashes The value for blobVersionedHashes
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("blobVersionedHashes")
    public final Builder blobVersionedHashes(Optional<? extends List<VersionedHash>> blobVersionedHashes) {
      this.blobVersionedHashes = blobVersionedHashes.orElse(null);
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getNonce() nonce} to nonce.
     * @param nonce The value for nonce
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder nonce(long nonce) {
      this.nonce = nonce;
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getNonce() nonce} to nonce.
     * @param nonce The value for nonce
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("nonce")
    @JsonDeserialize(using = OptionalUnsignedLongDeserializer.class)
    public final Builder nonce(OptionalLong nonce) {
      this.nonce = nonce.isPresent() ? nonce.getAsLong() : null;
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getStrict() strict} to strict.
     * @param strict The value for strict
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder strict(boolean strict) {
      this.strict = strict;
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getStrict() strict} to strict.
     * @param strict The value for strict
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("strict")
    public final Builder strict(Optional<Boolean> strict) {
      this.strict = strict.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getInput() input} attribute.
     * @param input The value for input 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder input(Bytes input) {
      this.input = Objects.requireNonNull(input, "input");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getInput() input} to input.
     * @param input The value for input
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("input")
    @JsonDeserialize(contentUsing = HexStringDeserializer.class)
    public final Builder input(Optional<? extends Bytes> input) {
      this.input = input.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getData() data} attribute.
     * @param data The value for data 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder data(Bytes data) {
      this.data = Objects.requireNonNull(data, "data");
      return this;
    }

    /**
     * Initializes the optional value {@link CallParameter#getData() data} to data.
     * @param data The value for data
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    @JsonProperty("data")
    @JsonDeserialize(contentUsing = HexStringDeserializer.class)
    public final Builder data(Optional<? extends Bytes> data) {
      this.data = data.orElse(null);
      return this;
    }

    /**
     * Builds a new {@link ImmutableCallParameter ImmutableCallParameter}.
     * @return An immutable instance of CallParameter
     */
    public ImmutableCallParameter build() {
      return ImmutableCallParameter.validate(new ImmutableCallParameter(
          chainId,
          sender,
          to,
          gas,
          maxPriorityFeePerGas,
          maxFeePerGas,
          maxFeePerBlobGas,
          gasPrice,
          value,
          accessList,
          blobVersionedHashes,
          nonce,
          strict,
          input,
          data));
    }
  }
}
