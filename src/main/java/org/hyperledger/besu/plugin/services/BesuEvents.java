package org.hyperledger.besu.plugin.services;

/** Events of the node that plugins and components may listen to. */
public interface BesuEvents extends BesuService {

  /** Told when the node's initial sync completes, and when it has to start again. */
  interface InitialSyncCompletionListener {

    /** The initial sync has completed. */
    void onInitialSyncCompleted();

    /** The initial sync has started again after having completed. */
    void onInitialSyncRestart();
  }
}
