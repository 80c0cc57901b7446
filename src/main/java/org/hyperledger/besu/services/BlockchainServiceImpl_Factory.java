/*
 * Hands BlockchainServiceImpl objects to Dagger through a stateless factory: get() and
 * newInstance() each build a new object with the no-argument constructor, while create() returns
 * one shared factory.
 */
package org.hyperledger.besu.services;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class BlockchainServiceImpl_Factory implements Factory<BlockchainServiceImpl> {
  @Override
  public BlockchainServiceImpl get() {
    return newInstance();
  }

  public static BlockchainServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BlockchainServiceImpl newInstance() {
    return new BlockchainServiceImpl();
  }

  /**
   * The factory is built when create() first touches this holder, and class initialization runs
   * only once.
   */
  private static final class InstanceHolder {
    private static final BlockchainServiceImpl_Factory INSTANCE = new BlockchainServiceImpl_Factory();
  }
}
