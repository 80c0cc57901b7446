/*
 * A Dagger factory for MetricsConfiguration. On each get it resolves the BesuCommand from its
 * provider and passes it to BesuCommandModule.provideMetricsConfiguration, which reads the
 * command's metrics options. The result matches the command line only if it is requested after the
 * arguments have been parsed.
 */
package org.hyperledger.besu.components;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import org.hyperledger.besu.cli.BesuCommand;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class BesuCommandModule_ProvideMetricsConfigurationFactory
    implements Factory<MetricsConfiguration> {
  private final BesuCommandModule module;

  /**
   * A Provider rather than the command itself, so the command is looked up when get runs, not when
   * the factory is built.
   */
  private final Provider<BesuCommand> commandProvider;

  public BesuCommandModule_ProvideMetricsConfigurationFactory(
      BesuCommandModule module, Provider<BesuCommand> commandProvider) {
    this.module = module;
    this.commandProvider = commandProvider;
  }

  @Override
  public MetricsConfiguration get() {
    return provideMetricsConfiguration(module, commandProvider.get());
  }

  public static BesuCommandModule_ProvideMetricsConfigurationFactory create(
      BesuCommandModule module, Provider<BesuCommand> commandProvider) {
    return new BesuCommandModule_ProvideMetricsConfigurationFactory(module, commandProvider);
  }

  public static MetricsConfiguration provideMetricsConfiguration(
      BesuCommandModule instance, BesuCommand command) {
    // checkNotNullFromProvides throws if the module returns null rather than handing on a missing
    // configuration.
    return Preconditions.checkNotNullFromProvides(instance.provideMetricsConfiguration(command));
  }
}
