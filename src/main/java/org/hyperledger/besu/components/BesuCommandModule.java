package org.hyperledger.besu.components;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import org.hyperledger.besu.cli.BesuCommand;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.services.BesuPluginContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provides the command, its logger, and the metrics settings read from its options. */
@Module
public class BesuCommandModule {

  /** The name qualifying the command's logger. */
  static final String COMMAND_LOGGER = "commandLogger";

  /** Creates the module; it holds no state. */
  public BesuCommandModule() {}

  @Provides
  @Singleton
  BesuCommand provideBesuCommand(
      final BesuPluginContextImpl pluginContext,
      @Named(COMMAND_LOGGER) final Logger commandLogger) {
    return new BesuCommand(pluginContext, commandLogger);
  }

  @Provides
  @Singleton
  @Named(COMMAND_LOGGER)
  Logger provideBesuCommandLogger() {
    return LoggerFactory.getLogger(BesuCommand.class);
  }

  @Provides
  @Singleton
  MetricsConfiguration provideMetricsConfiguration(final BesuCommand command) {
    return command.metricsConfiguration();
  }
}
