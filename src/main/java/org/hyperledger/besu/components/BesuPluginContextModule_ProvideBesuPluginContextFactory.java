/*
 * Builds the BesuPluginContextImpl for Dagger, the step after the configuration factory. get()
 * first asks pluginConfigProvider for a BesuConfigurationImpl and then passes it to the module's
 * provideBesuPluginContext, which registers it as the BesuConfiguration service. Because the
 * component passes a DoubleCheck-wrapped config provider, the context and any other consumer share
 * one configuration object.
 */
package org.hyperledger.besu.components;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.hyperledger.besu.services.BesuConfigurationImpl;
import org.hyperledger.besu.services.BesuPluginContextImpl;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class BesuPluginContextModule_ProvideBesuPluginContextFactory
    implements Factory<BesuPluginContextImpl> {
  private final BesuPluginContextModule module;

  private final Provider<BesuConfigurationImpl> pluginConfigProvider;

  public BesuPluginContextModule_ProvideBesuPluginContextFactory(
      BesuPluginContextModule module, Provider<BesuConfigurationImpl> pluginConfigProvider) {
    this.module = module;
    this.pluginConfigProvider = pluginConfigProvider;
  }

  @Override
  public BesuPluginContextImpl get() {
    // The configuration is resolved before the context is built, so an exception from that
    // provider stops context creation.
    return provideBesuPluginContext(module, pluginConfigProvider.get());
  }

  public static BesuPluginContextModule_ProvideBesuPluginContextFactory create(
      BesuPluginContextModule module, Provider<BesuConfigurationImpl> pluginConfigProvider) {
    return new BesuPluginContextModule_ProvideBesuPluginContextFactory(
        module, pluginConfigProvider);
  }

  public static BesuPluginContextImpl provideBesuPluginContext(
      BesuPluginContextModule instance, BesuConfigurationImpl pluginConfig) {
    // A null context from the module fails fast with NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideBesuPluginContext(pluginConfig));
  }
}
