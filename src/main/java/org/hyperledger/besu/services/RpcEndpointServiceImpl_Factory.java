/*
 * Hands RpcEndpointServiceImpl objects to Dagger through a stateless factory. get() delegates to
 * newInstance(), so every request builds a fresh object, while create() always returns one shared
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
public final class RpcEndpointServiceImpl_Factory implements Factory<RpcEndpointServiceImpl> {
  @Override
  public RpcEndpointServiceImpl get() {
    return newInstance();
  }

  public static RpcEndpointServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RpcEndpointServiceImpl newInstance() {
    return new RpcEndpointServiceImpl();
  }

  /**
   * Class initialization of this holder makes the shared factory once, when create() first reads
   * it.
   */
  private static final class InstanceHolder {
    private static final RpcEndpointServiceImpl_Factory INSTANCE = new RpcEndpointServiceImpl_Factory();
  }
}
