package org.hyperledger.besu.plugin.services.txvalidator;

/** A plugin's check of transactions entering the pool. */
public interface PluginTransactionPoolValidator {

  /** Lets every transaction pass. */
  PluginTransactionPoolValidator VALIDATE_ALL = new PluginTransactionPoolValidator() {};
}
