package org.hyperledger.besu.datatypes;

import java.math.BigInteger;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

/** The fields of a transaction to simulate, any of which may be left out. */
public interface CallParameter {

  /**
   * @return chainId
   */
  Optional<BigInteger> getChainId();

  /**
   * (optional) address to send from, read from the JSON field {@code from}
   *
   * @return sender
   */
  Optional<Address> getSender();

  /**
   * (optional) address the call is sent to
   *
   * @return toAddress
   */
  Optional<Address> getTo();

  /**
   * (optional) integer of the gas provided for the call execution
   *
   * @return gasLimit
   */
  OptionalLong getGas();

  /**
   * integer of the maxPriorityFeePerGas used for each paid gas
   *
   * @return maxPriorityFeePerGas
   */
  Optional<Wei> getMaxPriorityFeePerGas();

  /**
   * integer of the maxFeePerGas used for each paid gas
   *
   * @return maxFeePerGas
   */
  Optional<Wei> getMaxFeePerGas();

  /**
   * integer of the maxFeePerBlobGas used for each paid blob gas
   *
   * @return maxFeePerBlobGas
   */
  Optional<Wei> getMaxFeePerBlobGas();

  /**
   * (optional) integer of the gasPrice used for each paid gas
   *
   * @return gasPrice
   */
  Optional<Wei> getGasPrice();

  /**
   * (optional) integer of the value sent with this transaction
   *
   * @return value
   */
  Optional<Wei> getValue();

  /**
   * EIP-2930 access list
   *
   * @return access list
   */
  Optional<List<AccessListEntry>> getAccessList();

  /**
   * EIP-4844 List of versioned blob hashes associated with the transaction's EIP-4844 data blobs.
   *
   * @return blobVersionedHashes
   */
  Optional<List<VersionedHash>> getBlobVersionedHashes();

  /**
   * EIP-7702 Code delegations
   *
   * @return codeDelegationAuthorizations
   */
  List<CodeDelegation> getCodeDelegationAuthorizations();

  /**
   * (optional) the integer of a nonce
   *
   * @return nonce
   */
  OptionalLong getNonce();

  /**
   * Whether the simulation applies every validation rule, balance checks included.
   *
   * @return strict
   */
  Optional<Boolean> getStrict();
}
