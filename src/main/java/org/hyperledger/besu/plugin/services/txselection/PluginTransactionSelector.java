package org.hyperledger.besu.plugin.services.txselection;

/** A plugin's say in which transactions a new block takes. */
public interface PluginTransactionSelector {

  /** Takes every transaction. */
  PluginTransactionSelector ACCEPT_ALL = new PluginTransactionSelector() {};
}
