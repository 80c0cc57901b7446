package org.hyperledger.besu.plugin.services.exception;

/** An unchecked failure of the key-value storage, usually wrapping the database's own error. */
public class StorageException extends RuntimeException {

  public StorageException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
