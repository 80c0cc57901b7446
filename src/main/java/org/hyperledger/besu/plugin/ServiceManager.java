package org.hyperledger.besu.plugin;

import java.util.Optional;

import org.hyperledger.besu.plugin.services.BesuService;

/** Where plugins find the services the node offers them. */
public interface ServiceManager {

  /**
   * The service registered under the given interface.
   *
   * @param serviceType the service interface
   * @param <T> the service type
   * @return the service, or empty if the node offers none of this type
   */
  <T extends BesuService> Optional<T> getService(Class<T> serviceType);
}
