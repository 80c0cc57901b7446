/*
 * Builds the singleton-scoped BesuCommand for Dagger. It pulls a plugin context and a command
 * logger from their providers and hands both to the module's provideBesuCommand method. The
 * instance get() and the static create and provideBesuCommand helpers end in the same call, so the
 * null check applies whichever entry point the component uses.
 */
package org.hyperledger.besu.components;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.hyperledger.besu.cli.BesuCommand;
import org.hyperledger.besu.services.BesuPluginContextImpl;
import org.slf4j.Logger;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class BesuCommandModule_ProvideBesuCommandFactory implements Factory<BesuCommand> {
  /**
   * Module instance whose provideBesuCommand method builds the command; it is held for the
   * factory's lifetime.
   */
  private final BesuCommandModule module;

  private final Provider<BesuPluginContextImpl> pluginContextProvider;

  private final Provider<Logger> commandLoggerProvider;

  public BesuCommandModule_ProvideBesuCommandFactory(
      BesuCommandModule module,
      Provider<BesuPluginContextImpl> pluginContextProvider,
      Provider<Logger> commandLoggerProvider) {
    this.module = module;
    this.pluginContextProvider = pluginContextProvider;
    this.commandLoggerProvider = commandLoggerProvider;
  }

  @Override
  public BesuCommand get() {
    // Both providers are asked on every get(), and nothing is cached here; the component gets one
    // command only by wrapping this factory in DoubleCheck.
    return provideBesuCommand(module, pluginContextProvider.get(), commandLoggerProvider.get());
  }

  public static BesuCommandModule_ProvideBesuCommandFactory create(
      BesuCommandModule module,
      Provider<BesuPluginContextImpl> pluginContextProvider,
      Provider<Logger> commandLoggerProvider) {
    return new BesuCommandModule_ProvideBesuCommandFactory(
        module, pluginContextProvider, commandLoggerProvider);
  }

  public static BesuCommand provideBesuCommand(
      BesuCommandModule instance, BesuPluginContextImpl pluginContext, Logger commandLogger) {
    // A null returned by the module method raises NullPointerException here instead of being
    // injected.
    return Preconditions.checkNotNullFromProvides(
        instance.provideBesuCommand(pluginContext, commandLogger));
  }
}
