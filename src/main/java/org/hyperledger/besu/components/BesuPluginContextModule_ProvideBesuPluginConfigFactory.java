/*
 * Dagger factory for the plugin BesuConfigurationImpl: get() calls the static
 * provideBesuPluginConfig, which invokes the module method with no inputs. The singleton scope is
 * kept by the component's DoubleCheck wrapper, not by this class.
 */
package org.hyperledger.besu.components;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import org.hyperledger.besu.services.BesuConfigurationImpl;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class BesuPluginContextModule_ProvideBesuPluginConfigFactory
    implements Factory<BesuConfigurationImpl> {
  private final BesuPluginContextModule module;

  public BesuPluginContextModule_ProvideBesuPluginConfigFactory(BesuPluginContextModule module) {
    this.module = module;
  }

  @Override
  public BesuConfigurationImpl get() {
    return provideBesuPluginConfig(module);
  }

  public static BesuPluginContextModule_ProvideBesuPluginConfigFactory create(
      BesuPluginContextModule module) {
    return new BesuPluginContextModule_ProvideBesuPluginConfigFactory(module);
  }

  public static BesuConfigurationImpl provideBesuPluginConfig(BesuPluginContextModule instance) {
    // A null from the module method fails here with NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.provideBesuPluginConfig());
  }
}
