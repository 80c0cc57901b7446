package org.hyperledger.besu.ethereum.transaction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

import org.apache.tuweni.bytes.Bytes;
import org.hyperledger.besu.datatypes.AccessListEntry;
import org.hyperledger.besu.datatypes.Address;
import org.hyperledger.besu.datatypes.CodeDelegation;
import org.hyperledger.besu.datatypes.VersionedHash;
import org.hyperledger.besu.datatypes.Wei;
import org.hyperledger.besu.ethereum.core.json.BytesJson;
import org.hyperledger.besu.ethereum.core.json.ChainIdJson;
import org.hyperledger.besu.ethereum.core.json.QuantityJson;
import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link CallParameter}.
 * <p>Use the builder to create immutable instances:
 * {@code ImmutableCallParameter.builder()}.
 * Use the static factory method to create immutable copies:
 * {@code ImmutableCallParameter.copyOf()}.
 */
@Generated(from = "CallParameter", generator = "Immutables")
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ImmutableCallParameter extends CallParameter {
  private final BigInteger chainId;
  private final Address sender;
  private final Address to;
  private final Long gas;
  private final Wei maxPriorityFeePerGas;
  private final Wei maxFeePerGas;
  private final Wei maxFeePerBlobGas;
  private final Wei gasPrice;
  private final Wei value;
  private final List<AccessListEntry> accessList;
  private final List<VersionedHash> blobVersionedHashes;
  private final ImmutableList<CodeDelegation> codeDelegationAuthorizations;
  private final Long nonce;
  private final Boolean strict;
  private final Bytes input;
  private final Bytes data;
  private final transient Optional<Bytes> payload;

  private ImmutableCallParameter(
      BigInteger chainId,
      Address sender,
      Address to,
      Long gas,
      Wei maxPriorityFeePerGas,
      Wei maxFeePerGas,
      Wei maxFeePerBlobGas,
      Wei gasPrice,
      Wei value,
      List<AccessListEntry> accessList,
      List<VersionedHash> blobVersionedHashes,
      ImmutableList<CodeDelegation> codeDelegationAuthorizations,
      Long nonce,
      Boolean strict,
      Bytes input,
      Bytes data) {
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
    this.codeDelegationAuthorizations = codeDelegationAuthorizations;
    this.nonce = nonce;
    this.strict = strict;
    this.input = input;
    this.data = data;
    this.payload = Objects.requireNonNull(super.getPayload(), "payload");
  }

  /**
   * @return chainId
   */
  @JsonProperty("chainId")
  @JsonDeserialize(contentUsing = ChainIdJson.Deserializer.class)
  @Override
  public Optional<BigInteger> getChainId() {
    return Optional.ofNullable(chainId);
  }

  /**
   * (optional) address to send from, read from the JSON field {@code from}
   * @return sender
   */
  @JsonProperty("from")
  @Override
  public Optional<Address> getSender() {
    return Optional.ofNullable(sender);
  }

  /**
   * (optional) address the call is sent to
   * @return toAddress
   */
  @JsonProperty("to")
  @Override
  public Optional<Address> getTo() {
    return Optional.ofNullable(to);
  }

  /**
   * (optional) integer of the gas provided for the call execution
   * @return gasLimit
   */
  @JsonProperty("gas")
  @JsonDeserialize(using = QuantityJson.OptionalLongDeserializer.class)
  @Override
  public OptionalLong getGas() {
    if (gas != null) {
      return OptionalLong.of(gas);
    }
    return OptionalLong.empty();
  }

  /**
   * integer of the maxPriorityFeePerGas used for each paid gas
   * @return maxPriorityFeePerGas
   */
  @JsonProperty("maxPriorityFeePerGas")
  @Override
  public Optional<Wei> getMaxPriorityFeePerGas() {
    return Optional.ofNullable(maxPriorityFeePerGas);
  }

  /**
   * integer of the maxFeePerGas used for each paid gas
   * @return maxFeePerGas
   */
  @JsonProperty("maxFeePerGas")
  @Override
  public Optional<Wei> getMaxFeePerGas() {
    return Optional.ofNullable(maxFeePerGas);
  }

  /**
   * integer of the maxFeePerBlobGas used for each paid blob gas
   * @return maxFeePerBlobGas
   */
  @JsonProperty("maxFeePerBlobGas")
  @Override
  public Optional<Wei> getMaxFeePerBlobGas() {
    return Optional.ofNullable(maxFeePerBlobGas);
  }

  /**
   * (optional) integer of the gasPrice used for each paid gas
   * @return gasPrice
   */
  @JsonProperty("gasPrice")
  @Override
  public Optional<Wei> getGasPrice() {
    return Optional.ofNullable(gasPrice);
  }

  /**
   * (optional) integer of the value sent with this transaction
   * @return value
   */
  @JsonProperty("value")
  @Override
  public Optional<Wei> getValue() {
    return Optional.ofNullable(value);
  }

  /**
   * EIP-2930 access list
   * @return access list
   */
  @JsonProperty("accessList")
  @Override
  public Optional<List<AccessListEntry>> getAccessList() {
    return Optional.ofNullable(accessList);
  }

  /**
   * EIP-4844 List of versioned blob hashes associated with the transaction's EIP-4844 data blobs.
   * @return blobVersionedHashes
   */
  @JsonProperty("blobVersionedHashes")
  @Override
  public Optional<List<VersionedHash>> getBlobVersionedHashes() {
    return Optional.ofNullable(blobVersionedHashes);
  }

  /**
   * EIP-7702 Code delegations
   * @return codeDelegationAuthorizations
   */
  @JsonProperty("authorizationList")
  @JsonDeserialize(contentUsing = CodeDelegationParameterDeserializer.class)
  @Override
  public ImmutableList<CodeDelegation> getCodeDelegationAuthorizations() {
    return codeDelegationAuthorizations;
  }

  /**
   * (optional) the integer of a nonce
   * @return nonce
   */
  @JsonProperty("nonce")
  @JsonDeserialize(using = QuantityJson.OptionalLongDeserializer.class)
  @Override
  public OptionalLong getNonce() {
    if (nonce != null) {
      return OptionalLong.of(nonce);
    }
    return OptionalLong.empty();
  }

  @JsonProperty("strict")
  @Override
  public Optional<Boolean> getStrict() {
    return Optional.ofNullable(strict);
  }

  /**
   * Call data read from the JSON field {@code input}.
   * @return input
   */
  @JsonProperty("input")
  @JsonDeserialize(contentUsing = BytesJson.Deserializer.class)
  @Override
  protected Optional<Bytes> getInput() {
    return Optional.ofNullable(input);
  }

  /**
   * Call data read from the JSON field {@code data}.
   * @return data
   */
  @JsonProperty("data")
  @JsonDeserialize(contentUsing = BytesJson.Deserializer.class)
  @Override
  protected Optional<Bytes> getData() {
    return Optional.ofNullable(data);
  }

  /**
   * The payload computed by {@link CallParameter#getPayload()} when this instance was constructed.
   * @return smart contract call data
   */
  @JsonProperty("payload")
  @Override
  public Optional<Bytes> getPayload() {
    return payload;
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getChainId() chainId} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for chainId
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getChainId() chainId} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getSender() sender} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for sender
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getSender() sender} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getTo() to} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for to
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getTo() to} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getGas() gas} attribute.
   * A value equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param value A new value for gas
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getGas() gas} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for gas
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withGas(OptionalLong optional) {
    Long value = optional.isPresent() ? optional.getAsLong() : null;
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for maxPriorityFeePerGas
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getMaxFeePerGas() maxFeePerGas} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for maxFeePerGas
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getMaxFeePerGas() maxFeePerGas} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for maxFeePerBlobGas
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getGasPrice() gasPrice} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for gasPrice
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getGasPrice() gasPrice} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getValue() value} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for value
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getValue() value} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getAccessList() accessList} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for accessList
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getAccessList() accessList} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for blobVersionedHashes
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link CallParameter#getCodeDelegationAuthorizations() codeDelegationAuthorizations}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withCodeDelegationAuthorizations(CodeDelegation... elements) {
    ImmutableList<CodeDelegation> newValue = ImmutableList.copyOf(elements);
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
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object with elements that replace the content of {@link CallParameter#getCodeDelegationAuthorizations() codeDelegationAuthorizations}.
   * A shallow reference equality check is used on the {@code Iterable} instance to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of codeDelegationAuthorizations elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withCodeDelegationAuthorizations(Iterable<? extends CodeDelegation> elements) {
    if (this.codeDelegationAuthorizations == elements) return this;
    ImmutableList<CodeDelegation> newValue = ImmutableList.copyOf(elements);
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
        this.nonce,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getNonce() nonce} attribute.
   * A value equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param value A new value for nonce
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        newValue,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getNonce() nonce} attribute.
   * An equality check is used on inner value to prevent copying of the same value by returning {@code this}.
   * @param optional A value for nonce
   * @return A modified copy of {@code this} object
   */
  public final ImmutableCallParameter withNonce(OptionalLong optional) {
    Long value = optional.isPresent() ? optional.getAsLong() : null;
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
        this.codeDelegationAuthorizations,
        value,
        this.strict,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getStrict() strict} attribute.
   * A value equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for strict
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        newValue,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getStrict() strict} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        value,
        this.input,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getInput() input} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for input
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        newValue,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getInput() input} attribute.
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        value,
        this.data));
  }

  /**
   * Copy the current immutable object by setting a value for the {@link CallParameter#getData() data} attribute.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for data
   * @return A modified copy or the {@code this} object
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
        this.codeDelegationAuthorizations,
        this.nonce,
        this.strict,
        this.input,
        newValue));
  }

  /**
   * Copy the current immutable object by setting a <em>present</em> value for the optional {@link CallParameter#getData() data} attribute.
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
        this.codeDelegationAuthorizations,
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
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCallParameter
        && equalsByValue((ImmutableCallParameter) another);
  }

  private boolean equalsByValue(ImmutableCallParameter another) {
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
        && codeDelegationAuthorizations.equals(another.codeDelegationAuthorizations)
        && Objects.equals(nonce, another.nonce)
        && Objects.equals(strict, another.strict)
        && Objects.equals(input, another.input)
        && Objects.equals(data, another.data)
        && payload.equals(another.payload);
  }

  /**
   * Computes a hash code from attributes: {@code chainId}, {@code sender}, {@code to}, {@code gas}, {@code maxPriorityFeePerGas}, {@code maxFeePerGas}, {@code maxFeePerBlobGas}, {@code gasPrice}, {@code value}, {@code accessList}, {@code blobVersionedHashes}, {@code codeDelegationAuthorizations}, {@code nonce}, {@code strict}, {@code input}, {@code data}, {@code payload}.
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
    h += (h << 5) + codeDelegationAuthorizations.hashCode();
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
        .add("codeDelegationAuthorizations", codeDelegationAuthorizations)
        .add("nonce", nonce)
        .add("strict", strict)
        .add("input", input)
        .add("data", data)
        .add("payload", payload)
        .toString();
  }

  /**
   * JSON-bindable data structure used to read a {@code CallParameter} from its JSON representation.
   * @deprecated Use a builder for a creation instead
   */
  @Deprecated
  @JsonDeserialize
  @Generated(from = "CallParameter", generator = "Immutables")
  static final class Json extends CallParameter {
    @JsonIgnore Optional<BigInteger> _chainId = Optional.empty();
    @JsonIgnore Optional<Address> _sender = Optional.empty();
    @JsonIgnore Optional<Address> _to = Optional.empty();
    @JsonIgnore OptionalLong _gas = OptionalLong.empty();
    @JsonIgnore Optional<Wei> _maxPriorityFeePerGas = Optional.empty();
    @JsonIgnore Optional<Wei> _maxFeePerGas = Optional.empty();
    @JsonIgnore Optional<Wei> _maxFeePerBlobGas = Optional.empty();
    @JsonIgnore Optional<Wei> _gasPrice = Optional.empty();
    @JsonIgnore Optional<Wei> _value = Optional.empty();
    @JsonIgnore Optional<List<AccessListEntry>> _accessList = Optional.empty();
    @JsonIgnore Optional<List<VersionedHash>> _blobVersionedHashes = Optional.empty();
    @JsonIgnore List<CodeDelegation> _codeDelegationAuthorizations = ImmutableList.of();
    @JsonIgnore OptionalLong _nonce = OptionalLong.empty();
    @JsonIgnore Optional<Boolean> _strict = Optional.empty();
    @JsonIgnore Optional<Bytes> _input = Optional.empty();
    @JsonIgnore Optional<Bytes> _data = Optional.empty();

    @JsonProperty("chainId")
    @JsonDeserialize(contentUsing = ChainIdJson.Deserializer.class)
    public void setChainId(Optional<BigInteger> chainId) {
      this._chainId = chainId;
    }

    @JsonProperty("from")
    public void setSender(Optional<Address> sender) {
      this._sender = sender;
    }

    @JsonProperty("to")
    public void setTo(Optional<Address> to) {
      this._to = to;
    }

    @JsonProperty("gas")
    @JsonDeserialize(using = QuantityJson.OptionalLongDeserializer.class)
    public void setGas(OptionalLong gas) {
      this._gas = gas;
    }

    @JsonProperty("maxPriorityFeePerGas")
    public void setMaxPriorityFeePerGas(Optional<Wei> maxPriorityFeePerGas) {
      this._maxPriorityFeePerGas = maxPriorityFeePerGas;
    }

    @JsonProperty("maxFeePerGas")
    public void setMaxFeePerGas(Optional<Wei> maxFeePerGas) {
      this._maxFeePerGas = maxFeePerGas;
    }

    @JsonProperty("maxFeePerBlobGas")
    public void setMaxFeePerBlobGas(Optional<Wei> maxFeePerBlobGas) {
      this._maxFeePerBlobGas = maxFeePerBlobGas;
    }

    @JsonProperty("gasPrice")
    public void setGasPrice(Optional<Wei> gasPrice) {
      this._gasPrice = gasPrice;
    }

    @JsonProperty("value")
    public void setValue(Optional<Wei> value) {
      this._value = value;
    }

    @JsonProperty("accessList")
    public void setAccessList(Optional<List<AccessListEntry>> accessList) {
      this._accessList = accessList;
    }

    @JsonProperty("blobVersionedHashes")
    public void setBlobVersionedHashes(Optional<List<VersionedHash>> blobVersionedHashes) {
      this._blobVersionedHashes = blobVersionedHashes;
    }

    @JsonProperty("authorizationList")
    @JsonDeserialize(contentUsing = CodeDelegationParameterDeserializer.class)
    public void setCodeDelegationAuthorizations(List<CodeDelegation> codeDelegationAuthorizations) {
      this._codeDelegationAuthorizations = codeDelegationAuthorizations;
    }

    @JsonProperty("nonce")
    @JsonDeserialize(using = QuantityJson.OptionalLongDeserializer.class)
    public void setNonce(OptionalLong nonce) {
      this._nonce = nonce;
    }

    @JsonProperty("strict")
    public void setStrict(Optional<Boolean> strict) {
      this._strict = strict;
    }

    @JsonProperty("input")
    @JsonDeserialize(contentUsing = BytesJson.Deserializer.class)
    public void setInput(Optional<Bytes> input) {
      this._input = input;
    }

    @JsonProperty("data")
    @JsonDeserialize(contentUsing = BytesJson.Deserializer.class)
    public void setData(Optional<Bytes> data) {
      this._data = data;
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
    public List<CodeDelegation> getCodeDelegationAuthorizations() { throw new UnsupportedOperationException(); }

    @Override
    public OptionalLong getNonce() { throw new UnsupportedOperationException(); }

    @Override
    public Optional<Boolean> getStrict() { throw new UnsupportedOperationException(); }

    @Override
    protected Optional<Bytes> getInput() { throw new UnsupportedOperationException(); }

    @Override
    protected Optional<Bytes> getData() { throw new UnsupportedOperationException(); }

    @Override
    @JsonIgnore
    public Optional<Bytes> getPayload() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable instance of CallParameter
   * @deprecated Use a builder for a creation instead of a constructor
   */
  @Deprecated
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  static ImmutableCallParameter fromJson(Json json) {
    Builder builder = ImmutableCallParameter.builder();
    if (json._chainId != null) {
      builder.chainId(json._chainId);
    }
    if (json._sender != null) {
      builder.sender(json._sender);
    }
    if (json._to != null) {
      builder.to(json._to);
    }
    if (json._gas != null) {
      builder.gas(json._gas);
    }
    if (json._maxPriorityFeePerGas != null) {
      builder.maxPriorityFeePerGas(json._maxPriorityFeePerGas);
    }
    if (json._maxFeePerGas != null) {
      builder.maxFeePerGas(json._maxFeePerGas);
    }
    if (json._maxFeePerBlobGas != null) {
      builder.maxFeePerBlobGas(json._maxFeePerBlobGas);
    }
    if (json._gasPrice != null) {
      builder.gasPrice(json._gasPrice);
    }
    if (json._value != null) {
      builder.value(json._value);
    }
    if (json._accessList != null) {
      builder.accessList(json._accessList);
    }
    if (json._blobVersionedHashes != null) {
      builder.blobVersionedHashes(json._blobVersionedHashes);
    }
    if (json._codeDelegationAuthorizations != null) {
      builder.addAllCodeDelegationAuthorizations(json._codeDelegationAuthorizations);
    }
    if (json._nonce != null) {
      builder.nonce(json._nonce);
    }
    if (json._strict != null) {
      builder.strict(json._strict);
    }
    if (json._input != null) {
      builder.input(json._input);
    }
    if (json._data != null) {
      builder.data(json._data);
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
   *    .chainId(BigInteger | Optional&lt;? extends BigInteger&gt;) // optional {@link CallParameter#getChainId() chainId}
   *    .sender(Address | Optional&lt;? extends Address&gt;) // optional {@link CallParameter#getSender() sender}
   *    .to(Address | Optional&lt;? extends Address&gt;) // optional {@link CallParameter#getTo() to}
   *    .gas(long | OptionalLong) // optional {@link CallParameter#getGas() gas}
   *    .maxPriorityFeePerGas(org.hyperledger.besu.datatypes.Wei | Optional&lt;? extends org.hyperledger.besu.datatypes.Wei&gt;) // optional {@link CallParameter#getMaxPriorityFeePerGas() maxPriorityFeePerGas}
   *    .maxFeePerGas(org.hyperledger.besu.datatypes.Wei | Optional&lt;? extends org.hyperledger.besu.datatypes.Wei&gt;) // optional {@link CallParameter#getMaxFeePerGas() maxFeePerGas}
   *    .maxFeePerBlobGas(org.hyperledger.besu.datatypes.Wei | Optional&lt;? extends org.hyperledger.besu.datatypes.Wei&gt;) // optional {@link CallParameter#getMaxFeePerBlobGas() maxFeePerBlobGas}
   *    .gasPrice(org.hyperledger.besu.datatypes.Wei | Optional&lt;? extends org.hyperledger.besu.datatypes.Wei&gt;) // optional {@link CallParameter#getGasPrice() gasPrice}
   *    .value(org.hyperledger.besu.datatypes.Wei | Optional&lt;? extends org.hyperledger.besu.datatypes.Wei&gt;) // optional {@link CallParameter#getValue() value}
   *    .accessList(List&lt;org.hyperledger.besu.datatypes.AccessListEntry&gt; | Optional&lt;? extends List&lt;org.hyperledger.besu.datatypes.AccessListEntry&gt;&gt;) // optional {@link CallParameter#getAccessList() accessList}
   *    .blobVersionedHashes(List&lt;org.hyperledger.besu.datatypes.VersionedHash&gt; | Optional&lt;? extends List&lt;org.hyperledger.besu.datatypes.VersionedHash&gt;&gt;) // optional {@link CallParameter#getBlobVersionedHashes() blobVersionedHashes}
   *    .addCodeDelegationAuthorizations|addAllCodeDelegationAuthorizations(org.hyperledger.besu.datatypes.CodeDelegation) // {@link CallParameter#getCodeDelegationAuthorizations() codeDelegationAuthorizations} elements
   *    .nonce(long | OptionalLong) // optional {@link CallParameter#getNonce() nonce}
   *    .strict(boolean | Optional&lt;Boolean&gt;) // optional {@link CallParameter#getStrict() strict}
   *    .input(org.apache.tuweni.bytes.Bytes | Optional&lt;? extends org.apache.tuweni.bytes.Bytes&gt;) // optional {@link CallParameter#getInput() input}
   *    .data(org.apache.tuweni.bytes.Bytes | Optional&lt;? extends org.apache.tuweni.bytes.Bytes&gt;) // optional {@link CallParameter#getData() data}
   *    .build();
   * </pre>
   * @return A new ImmutableCallParameter builder
   */
  public static ImmutableCallParameter.Builder builder() {
    return new ImmutableCallParameter.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableCallParameter ImmutableCallParameter}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "CallParameter", generator = "Immutables")
  public static final class Builder {
    private BigInteger chainId;
    private Address sender;
    private Address to;
    private Long gas;
    private Wei maxPriorityFeePerGas;
    private Wei maxFeePerGas;
    private Wei maxFeePerBlobGas;
    private Wei gasPrice;
    private Wei value;
    private List<AccessListEntry> accessList;
    private List<VersionedHash> blobVersionedHashes;
    private ImmutableList.Builder<CodeDelegation> codeDelegationAuthorizations = ImmutableList.builder();
    private Long nonce;
    private Boolean strict;
    private Bytes input;
    private Bytes data;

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
    public final Builder from(org.hyperledger.besu.datatypes.CallParameter instance) {
      Objects.requireNonNull(instance, "instance");
      mergeInternal(instance);
      return this;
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
      mergeInternal(instance);
      return this;
    }

    private void mergeInternal(Object object) {
      long bits = 0;
      if (object instanceof org.hyperledger.besu.datatypes.CallParameter) {
        org.hyperledger.besu.datatypes.CallParameter instance = (org.hyperledger.besu.datatypes.CallParameter) object;
        {
          Optional<Wei> optional = instance.getMaxFeePerBlobGas();
          if (optional.isPresent()) {
            maxFeePerBlobGas(optional);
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
        addAllCodeDelegationAuthorizations(instance.getCodeDelegationAuthorizations());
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
          Optional<Address> optional = instance.getTo();
          if (optional.isPresent()) {
            to(optional);
          }
        }
        {
          Optional<Wei> optional = instance.getMaxFeePerGas();
          if (optional.isPresent()) {
            maxFeePerGas(optional);
          }
        }
        {
          Optional<Boolean> optional = instance.getStrict();
          if (optional.isPresent()) {
            strict(optional);
          }
        }
        {
          Optional<Wei> optional = instance.getValue();
          if (optional.isPresent()) {
            value(optional);
          }
        }
        {
          Optional<Wei> optional = instance.getGasPrice();
          if (optional.isPresent()) {
            gasPrice(optional);
          }
        }
      }
      if (object instanceof CallParameter) {
        CallParameter instance = (CallParameter) object;
        {
          Optional<Bytes> optional = instance.getData();
          if (optional.isPresent()) {
            data(optional);
          }
        }
        {
          Optional<Bytes> optional = instance.getInput();
          if (optional.isPresent()) {
            input(optional);
          }
        }
      }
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
    @JsonProperty("chainId")
    @JsonDeserialize(contentUsing = ChainIdJson.Deserializer.class)
    @CanIgnoreReturnValue 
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
    @JsonProperty("from")
    @CanIgnoreReturnValue 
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
    @JsonProperty("to")
    @CanIgnoreReturnValue 
    public final Builder to(Optional<? extends Address> to) {
      this.to = to.orElse(null);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getGas() gas} attribute.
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
    @JsonProperty("gas")
    @JsonDeserialize(using = QuantityJson.OptionalLongDeserializer.class)
    @CanIgnoreReturnValue 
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
    @JsonProperty("maxPriorityFeePerGas")
    @CanIgnoreReturnValue 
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
    @JsonProperty("maxFeePerGas")
    @CanIgnoreReturnValue 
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
    @JsonProperty("maxFeePerBlobGas")
    @CanIgnoreReturnValue 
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
    @JsonProperty("gasPrice")
    @CanIgnoreReturnValue 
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
    @JsonProperty("value")
    @CanIgnoreReturnValue 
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
    @JsonProperty("accessList")
    @CanIgnoreReturnValue 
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
    @JsonProperty("blobVersionedHashes")
    @CanIgnoreReturnValue 
    public final Builder blobVersionedHashes(Optional<? extends List<VersionedHash>> blobVersionedHashes) {
      this.blobVersionedHashes = blobVersionedHashes.orElse(null);
      return this;
    }

    /**
     * Adds one element to {@link CallParameter#getCodeDelegationAuthorizations() codeDelegationAuthorizations} list.
     * @param element A codeDelegationAuthorizations element
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder addCodeDelegationAuthorizations(CodeDelegation element) {
      this.codeDelegationAuthorizations.add(element);
      return this;
    }

    /**
     * Adds elements to {@link CallParameter#getCodeDelegationAuthorizations() codeDelegationAuthorizations} list.
     * @param elements An array of codeDelegationAuthorizations elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder addCodeDelegationAuthorizations(CodeDelegation... elements) {
      this.codeDelegationAuthorizations.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link CallParameter#getCodeDelegationAuthorizations() codeDelegationAuthorizations} list.
     * @param elements An iterable of codeDelegationAuthorizations elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("authorizationList")
    @JsonDeserialize(contentUsing = CodeDelegationParameterDeserializer.class)
    @CanIgnoreReturnValue 
    public final Builder codeDelegationAuthorizations(Iterable<? extends CodeDelegation> elements) {
      this.codeDelegationAuthorizations = ImmutableList.builder();
      return addAllCodeDelegationAuthorizations(elements);
    }

    /**
     * Adds elements to {@link CallParameter#getCodeDelegationAuthorizations() codeDelegationAuthorizations} list.
     * @param elements An iterable of codeDelegationAuthorizations elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder addAllCodeDelegationAuthorizations(Iterable<? extends CodeDelegation> elements) {
      this.codeDelegationAuthorizations.addAll(elements);
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getNonce() nonce} attribute.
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
    @JsonProperty("nonce")
    @JsonDeserialize(using = QuantityJson.OptionalLongDeserializer.class)
    @CanIgnoreReturnValue 
    public final Builder nonce(OptionalLong nonce) {
      this.nonce = nonce.isPresent() ? nonce.getAsLong() : null;
      return this;
    }

    /**
     * Initializes the value for the {@link CallParameter#getStrict() strict} attribute.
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
    @JsonProperty("strict")
    @CanIgnoreReturnValue 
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
    @JsonProperty("input")
    @JsonDeserialize(contentUsing = BytesJson.Deserializer.class)
    @CanIgnoreReturnValue 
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
    @JsonProperty("data")
    @JsonDeserialize(contentUsing = BytesJson.Deserializer.class)
    @CanIgnoreReturnValue 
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
          codeDelegationAuthorizations.build(),
          nonce,
          strict,
          input,
          data));
    }
  }
}
