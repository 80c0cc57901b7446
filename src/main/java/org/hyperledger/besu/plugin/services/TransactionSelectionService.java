package org.hyperledger.besu.plugin.services;

import org.hyperledger.besu.plugin.services.txselection.PluginTransactionSelector;
import org.hyperledger.besu.plugin.services.txselection.PluginTransactionSelectorFactory;

/** Lets plugins take part in choosing the transactions of a new block. */
public interface TransactionSelectionService extends BesuService {

  /** A selector from the registered factory, or one that accepts all. */
  PluginTransactionSelector createPluginTransactionSelector();

  /** Registers the factory that selectors come from. */
  void registerPluginTransactionSelectorFactory(
      PluginTransactionSelectorFactory pluginTransactionSelectorFactory);
}
