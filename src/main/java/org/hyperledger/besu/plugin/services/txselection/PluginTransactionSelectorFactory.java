package org.hyperledger.besu.plugin.services.txselection;

/** Makes the transaction selectors of a plugin. */
public interface PluginTransactionSelectorFactory {

  /** A new selector. */
  PluginTransactionSelector create();
}
