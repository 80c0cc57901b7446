/*
 * Supplies blob caches to Dagger's object graph: get() and the static provideBlobCache both call
 * the module's provider method, and the static form also rejects a null result.
 */
package org.hyperledger.besu.ethereum.eth.transactions;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class BlobCacheModule_ProvideBlobCacheFactory implements Factory<BlobCache> {
  private final BlobCacheModule module;

  public BlobCacheModule_ProvideBlobCacheFactory(BlobCacheModule module) {
    this.module = module;
  }

  @Override
  public BlobCache get() {
    // Calls the module on every call, so each get() makes a new cache; it does not keep one
    // instance itself.
    return provideBlobCache(module);
  }

  public static BlobCacheModule_ProvideBlobCacheFactory create(BlobCacheModule module) {
    return new BlobCacheModule_ProvideBlobCacheFactory(module);
  }

  public static BlobCache provideBlobCache(BlobCacheModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideBlobCache());
  }
}
