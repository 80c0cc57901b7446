package org.hyperledger.besu.plugin.services;

import org.hyperledger.besu.plugin.services.txvalidator.PluginTransactionPoolValidator;
import org.hyperledger.besu.plugin.services.txvalidator.PluginTransactionPoolValidatorFactory;

/** Lets plugins refuse transactions before they enter the pool. */
public interface TransactionPoolValidatorService extends BesuService {

  /** A validator from the registered factory, or one that lets all pass. */
  PluginTransactionPoolValidator createTransactionValidator();

  /** Registers the factory that validators come from. */
  void registerPluginTransactionValidatorFactory(
      PluginTransactionPoolValidatorFactory pluginTransactionPoolValidatorFactory);
}
