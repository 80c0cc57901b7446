package org.hyperledger.besu;

import org.hyperledger.besu.components.BesuComponent;
import org.hyperledger.besu.components.DaggerBesuComponent;

/** The node program: builds the object graph and runs its command with the program arguments. */
public final class ExecutionClient {

  private ExecutionClient() {}

  /**
   * Runs the node and exits with the command's status once it stops.
   *
   * @param args the command-line arguments
   */
  public static void main(final String... args) {
    final BesuComponent component = DaggerBesuComponent.create();
    System.exit(component.getBesuCommand().execute(component, args));
  }
}
