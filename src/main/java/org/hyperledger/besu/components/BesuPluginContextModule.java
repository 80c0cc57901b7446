package org.hyperledger.besu.components;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import org.hyperledger.besu.plugin.services.BesuConfiguration;
import org.hyperledger.besu.services.BesuConfigurationImpl;
import org.hyperledger.besu.services.BesuPluginContextImpl;

/** The Besu Plugin Context Module, responsible for creating the context. */
@Module
public class BesuPluginContextModule {

  /** Default Constructor. */
  public BesuPluginContextModule() {
    super();
  }

  /**
   * Provides a singleton {@link BesuConfigurationImpl} instance.
   *
   * @return the {@link BesuConfigurationImpl}
   */
  @Provides
  @Singleton
  BesuConfigurationImpl provideBesuPluginConfig() {
    // A new instance is made on each call. Only the @Singleton scope, enforced by the component,
    // makes it single.
    return new BesuConfigurationImpl();
  }

  /**
   * Provides a singleton {@link BesuPluginContextImpl} instance.
   *
   * @param pluginConfig the {@link BesuConfigurationImpl}
   * @return the {@link BesuPluginContextImpl}
   */
  @Provides
  @Singleton
  public BesuPluginContextImpl provideBesuPluginContext(BesuConfigurationImpl pluginConfig) {
    // The context is built fresh, so the configuration registered next is its only preset service.
    final BesuPluginContextImpl retval = new BesuPluginContextImpl();
    // Registered under the BesuConfiguration interface key, so plugins that look up the interface
    // receive this implementation.
    retval.addService(BesuConfiguration.class, pluginConfig);
    return retval;
  }
}
