package org.hyperledger.besu.plugin.services.txvalidator;

/** Makes the transaction pool validators of a plugin. */
public interface PluginTransactionPoolValidatorFactory {

  /** A new validator. */
  PluginTransactionPoolValidator createTransactionValidator();
}
