package org.hyperledger.besu.plugin;

/**
 * A plugin the node finds on its class path through {@link java.util.ServiceLoader}: it is told
 * to register with the node's services, then started once the node runs and stopped on shutdown.
 */
public interface BesuPlugin {

  /**
   * Called once before the node starts; the plugin looks up the services it uses here.
   *
   * @param context the node's services
   */
  void register(ServiceManager context);

  /** Called once the node is running. */
  void start();

  /** Called when the node shuts down. */
  void stop();
}
