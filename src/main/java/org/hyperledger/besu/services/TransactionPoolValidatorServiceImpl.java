/*
 * Keeps at most one transaction pool validator factory registered by a plugin and builds
 * validators from it on request. Registering again replaces the earlier factory.
 */
package org.hyperledger.besu.services;

import java.util.Optional;

import javax.inject.Inject;

import org.hyperledger.besu.plugin.services.TransactionPoolValidatorService;
import org.hyperledger.besu.plugin.services.txvalidator.PluginTransactionPoolValidator;
import org.hyperledger.besu.plugin.services.txvalidator.PluginTransactionPoolValidatorFactory;

public class TransactionPoolValidatorServiceImpl implements TransactionPoolValidatorService {

  @Inject
  public TransactionPoolValidatorServiceImpl() {}

  private Optional<PluginTransactionPoolValidatorFactory> factory = Optional.empty();

  @Override
  public PluginTransactionPoolValidator createTransactionValidator() {
    // With no factory, the shared VALIDATE_ALL validator comes back. Otherwise the factory builds
    // a new validator on every call, and nothing is cached here.
    return factory
        .map(PluginTransactionPoolValidatorFactory::createTransactionValidator)
        .orElse(PluginTransactionPoolValidator.VALIDATE_ALL);
  }

  @Override
  public void registerPluginTransactionValidatorFactory(
      final PluginTransactionPoolValidatorFactory pluginTransactionPoolValidatorFactory) {
    // Using ofNullable means a null argument clears the registration rather than throwing.
    this.factory = Optional.ofNullable(pluginTransactionPoolValidatorFactory);
  }
}
