/*
 * A Dagger factory that supplies the command's named logger by calling
 * BesuCommandModule.provideBesuCommandLogger. The singleton scope is only recorded in metadata;
 * this factory caches nothing and asks the module on every get.
 */
package org.hyperledger.besu.components;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.slf4j.Logger;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class BesuCommandModule_ProvideBesuCommandLoggerFactory implements Factory<Logger> {
  private final BesuCommandModule module;

  public BesuCommandModule_ProvideBesuCommandLoggerFactory(BesuCommandModule module) {
    this.module = module;
  }

  @Override
  public Logger get() {
    return provideBesuCommandLogger(module);
  }

  public static BesuCommandModule_ProvideBesuCommandLoggerFactory create(BesuCommandModule module) {
    return new BesuCommandModule_ProvideBesuCommandLoggerFactory(module);
  }

  public static Logger provideBesuCommandLogger(BesuCommandModule instance) {
    // checkNotNullFromProvides throws if the module returns null, so a null logger never reaches
    // the object graph.
    return Preconditions.checkNotNullFromProvides(instance.provideBesuCommandLogger());
  }
}
