package org.hyperledger.besu.ethereum.eth.transactions;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/** Provides the node's one blob cache. */
@Module
public class BlobCacheModule {

  /** Creates the module; it holds no state. */
  public BlobCacheModule() {}

  @Provides
  @Singleton
  BlobCache provideBlobCache() {
    return new BlobCache();
  }
}
