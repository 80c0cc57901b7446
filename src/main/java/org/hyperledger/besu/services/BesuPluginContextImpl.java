package org.hyperledger.besu.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.hyperledger.besu.plugin.BesuPlugin;
import org.hyperledger.besu.plugin.ServiceManager;
import org.hyperledger.besu.plugin.services.BesuService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's services for plugins, and the plugins themselves: found through {@link
 * ServiceLoader}, registered before the node is built, started when it runs, stopped at shutdown.
 */
public class BesuPluginContextImpl implements ServiceManager {

  private static final Logger LOG = LoggerFactory.getLogger(BesuPluginContextImpl.class);

  private final Map<Class<?>, BesuService> services = new HashMap<>();
  private final List<BesuPlugin> plugins = new ArrayList<>();

  /** Creates a context with no services and no plugins. */
  public BesuPluginContextImpl() {}

  /**
   * Offers a service to plugins under the given interface, replacing any earlier one.
   *
   * @param serviceType the interface plugins look the service up by
   * @param service the service
   * @param <T> the service type
   */
  public <T extends BesuService> void addService(final Class<T> serviceType, final T service) {
    services.put(serviceType, service);
  }

  @Override
  public <T extends BesuService> Optional<T> getService(final Class<T> serviceType) {
    return Optional.ofNullable(services.get(serviceType)).map(serviceType::cast);
  }

  /** Finds the plugins on the class path and lets each register with the services. */
  public void registerPlugins() {
    for (final BesuPlugin plugin : ServiceLoader.load(BesuPlugin.class)) {
      plugin.register(this);
      plugins.add(plugin);
      LOG.info("Registered plugin {}", plugin.getClass().getName());
    }
  }

  /** Starts the registered plugins, in the order they were found. */
  public void startPlugins() {
    plugins.forEach(BesuPlugin::start);
  }

  /** Stops the registered plugins in reverse order; one failing does not keep the others running. */
  public void stopPlugins() {
    for (final BesuPlugin plugin : plugins.reversed()) {
      try {
        plugin.stop();
      } catch (final RuntimeException e) {
        LOG.warn("Plugin {} failed to stop", plugin.getClass().getName(), e);
      }
    }
  }
}
