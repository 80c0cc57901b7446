package org.hyperledger.besu.evmtool;

import dagger.BindsInstance;
import dagger.Component;

import java.util.Optional;
import javax.inject.Named;
import javax.inject.Singleton;

import org.hyperledger.besu.ethereum.core.MutableWorldState;
import org.hyperledger.besu.evm.worldstate.WorldUpdater;
import org.hyperledger.besu.metrics.MetricsSystemModule;
import org.hyperledger.besu.metrics.prometheus.MetricsConfiguration;
import org.hyperledger.besu.plugin.services.BesuConfiguration;

/** What the evmtool command runs on: the world state of a genesis file and the chosen fork. */
@Singleton
@Component(
    modules = {
      BlockchainModule.class,
      DataStoreModule.class,
      EvmToolCommandOptionsModule.class,
      GenesisFileModule.class,
      MetricsSystemModule.class
    })
public interface EvmToolComponent {

  /** The world state the code runs against. */
  MutableWorldState getMutableWorldState();

  /** The accounts of that world state. */
  WorldUpdater getWorldUpdater();

  /** The fork named on the command line, if any. */
  @Named("Fork")
  Optional<String> getFork();

  /** Builds the component from the command's modules and settings. */
  @Component.Builder
  interface Builder {

    Builder evmToolCommandOptionsModule(EvmToolCommandOptionsModule module);

    Builder genesisFileModule(GenesisFileModule module);

    Builder dataStoreModule(DataStoreModule module);

    @BindsInstance
    Builder besuConfiguration(BesuConfiguration configuration);

    @BindsInstance
    Builder metricsConfiguration(MetricsConfiguration configuration);

    @BindsInstance
    Builder keyValueStorageName(@Named("KeyValueStorageName") String name);

    EvmToolComponent build();
  }
}
