/*
 * Gives Dagger a factory that creates a new TransactionPoolValidatorServiceImpl on each get() or
 * newInstance() call. Each new instance starts with no validator factory registered. create()
 * returns one shared factory object.
 */
package org.hyperledger.besu.services;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class TransactionPoolValidatorServiceImpl_Factory implements Factory<TransactionPoolValidatorServiceImpl> {
  @Override
  public TransactionPoolValidatorServiceImpl get() {
    return newInstance();
  }

  public static TransactionPoolValidatorServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TransactionPoolValidatorServiceImpl newInstance() {
    return new TransactionPoolValidatorServiceImpl();
  }

  /**
   * The holder delays building the shared factory until create() first needs it.
   */
  private static final class InstanceHolder {
    private static final TransactionPoolValidatorServiceImpl_Factory INSTANCE = new TransactionPoolValidatorServiceImpl_Factory();
  }
}
