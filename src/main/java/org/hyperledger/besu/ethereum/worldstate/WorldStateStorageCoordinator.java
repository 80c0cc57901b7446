package org.hyperledger.besu.ethereum.worldstate;

import org.hyperledger.besu.plugin.services.storage.DataStorageFormat;

/** Gives access to the node's world-state storage, whichever format it is in. */
public class WorldStateStorageCoordinator {

  private final WorldStateKeyValueStorage strategy;

  /**
   * Wraps the node's world-state storage.
   *
   * @param strategy the world-state storage
   */
  public WorldStateStorageCoordinator(final WorldStateKeyValueStorage strategy) {
    this.strategy = strategy;
  }

  /**
   * The format of the world-state storage.
   *
   * @return the data storage format
   */
  public DataStorageFormat getDataStorageFormat() {
    return strategy.getDataStorageFormat();
  }

  /**
   * The world-state storage as the given type.
   *
   * @param type the storage class of the expected format
   * @param <S> the storage type
   * @return the storage
   * @throws ClassCastException if the storage is of another format
   */
  public <S extends WorldStateKeyValueStorage> S getStrategy(final Class<S> type) {
    return type.cast(strategy);
  }
}
