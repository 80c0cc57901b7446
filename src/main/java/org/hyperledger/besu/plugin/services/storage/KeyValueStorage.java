package org.hyperledger.besu.plugin.services.storage;

/** A key-value store; this program only opens and closes it. */
public interface KeyValueStorage extends AutoCloseable {

  @Override
  void close();
}
