/*
 * Supplies TransactionSimulationServiceImpl objects to Dagger. get() forwards to newInstance(),
 * which calls the no-argument constructor, so each request produces a separate object, while
 * create() returns one shared factory.
 */
package org.hyperledger.besu.services;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class TransactionSimulationServiceImpl_Factory implements Factory<TransactionSimulationServiceImpl> {
  @Override
  public TransactionSimulationServiceImpl get() {
    return newInstance();
  }

  public static TransactionSimulationServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TransactionSimulationServiceImpl newInstance() {
    return new TransactionSimulationServiceImpl();
  }

  /**
   * Class initialization of this holder runs once and creates the shared factory when create()
   * first uses it.
   */
  private static final class InstanceHolder {
    private static final TransactionSimulationServiceImpl_Factory INSTANCE = new TransactionSimulationServiceImpl_Factory();
  }
}
