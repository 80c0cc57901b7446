/*
 * Keeps at most one transaction selector factory registered by a plugin and creates selectors from
 * it on demand. A later registration overwrites the earlier one.
 */
package org.hyperledger.besu.services;

import java.util.Optional;

import javax.inject.Inject;

import org.hyperledger.besu.plugin.services.TransactionSelectionService;
import org.hyperledger.besu.plugin.services.txselection.PluginTransactionSelector;
import org.hyperledger.besu.plugin.services.txselection.PluginTransactionSelectorFactory;

public class TransactionSelectionServiceImpl implements TransactionSelectionService {

  @Inject
  public TransactionSelectionServiceImpl() {}

  private Optional<PluginTransactionSelectorFactory> factory = Optional.empty();

  @Override
  public PluginTransactionSelector createPluginTransactionSelector() {
    // With no registered factory, the shared ACCEPT_ALL selector is returned. Otherwise create()
    // is invoked anew each time, so nothing is reused.
    return factory
        .map(PluginTransactionSelectorFactory::create)
        .orElse(PluginTransactionSelector.ACCEPT_ALL);
  }

  @Override
  public void registerPluginTransactionSelectorFactory(
      final PluginTransactionSelectorFactory pluginTransactionSelectorFactory) {
    // Using ofNullable means registering null resets the service to ACCEPT_ALL rather than
    // failing.
    this.factory = Optional.ofNullable(pluginTransactionSelectorFactory);
  }
}
