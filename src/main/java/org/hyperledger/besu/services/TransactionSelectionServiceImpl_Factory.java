/*
 * Provides TransactionSelectionServiceImpl objects to Dagger. Every get() or newInstance() call
 * builds a new service with no selector factory registered, and create() always returns the same
 * factory.
 */
package org.hyperledger.besu.services;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class TransactionSelectionServiceImpl_Factory implements Factory<TransactionSelectionServiceImpl> {
  @Override
  public TransactionSelectionServiceImpl get() {
    return newInstance();
  }

  public static TransactionSelectionServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TransactionSelectionServiceImpl newInstance() {
    return new TransactionSelectionServiceImpl();
  }

  /**
   * The holder builds the single factory object when create() first reads INSTANCE.
   */
  private static final class InstanceHolder {
    private static final TransactionSelectionServiceImpl_Factory INSTANCE = new TransactionSelectionServiceImpl_Factory();
  }
}
