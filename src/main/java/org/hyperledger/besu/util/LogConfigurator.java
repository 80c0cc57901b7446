package org.hyperledger.besu.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/** Sets log levels at run time. */
public final class LogConfigurator {

  private LogConfigurator() {}

  /**
   * Sets the level of a logger and the loggers under it.
   *
   * @param logger the logger name; the empty string is the root logger
   * @param level a level name such as OFF, ERROR, WARN, INFO, DEBUG, TRACE or ALL, in any case
   * @throws IllegalArgumentException if the level name is unknown
   */
  public static void setLevel(final String logger, final String level) {
    final Level parsed = Level.valueOf(level);
    if (logger.isEmpty()) {
      Configurator.setRootLevel(parsed);
    } else {
      Configurator.setLevel(logger, parsed);
    }
  }
}
