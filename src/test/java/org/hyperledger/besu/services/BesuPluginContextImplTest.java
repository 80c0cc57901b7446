/*
 * Writes a service file naming RecordingPlugin into a temporary directory. The directory goes on a
 * URLClassLoader that is the thread's context class loader only while registerPlugins runs. The
 * test then starts and stops the plugins and checks the order of the recorded calls, along with
 * whether BlockchainService could be obtained at registration.
 */
package org.hyperledger.besu.services;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.hyperledger.besu.plugin.BesuPlugin;
import org.hyperledger.besu.plugin.ServiceManager;
import org.hyperledger.besu.plugin.services.BlockchainService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BesuPluginContextImplTest {

  /**
   * A static list, because the context creates the plugin and the test holds no reference to it;
   * the list is never cleared.
   */
  static final List<String> CALLS = new ArrayList<>();

  /** Found through the service file the test writes. */
  public static class RecordingPlugin implements BesuPlugin {
    @Override
    public void register(final ServiceManager context) {
      // Records whether BlockchainService could be obtained during registration; it is added
      // before registerPlugins, so the result reads true.
      CALLS.add("register " + context.getService(BlockchainService.class).isPresent());
    }

    @Override
    public void start() {
      CALLS.add("start");
    }

    @Override
    public void stop() {
      CALLS.add("stop");
    }
  }

  @Test
  void findsRegistersStartsAndStopsPlugins(@TempDir final Path dir) throws IOException {
    final Path services = Files.createDirectories(dir.resolve("META-INF/services"));
    // The file is named after the plugin interface under META-INF/services and lists the
    // implementation class, one per line.
    Files.writeString(
        services.resolve(BesuPlugin.class.getName()), RecordingPlugin.class.getName() + "\n");
    final BesuPluginContextImpl context = new BesuPluginContextImpl();
    context.addService(BlockchainService.class, new BlockchainServiceImpl());
    final Thread thread = Thread.currentThread();
    final ClassLoader old = thread.getContextClassLoader();
    // The old loader is the parent, so RecordingPlugin itself still loads from the test classpath.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, old)) {
      thread.setContextClassLoader(loader);
      context.registerPlugins();
    } finally {
      // The context loader is restored in finally, so later code on this thread keeps the original
      // loader.
      thread.setContextClassLoader(old);
    }
    context.startPlugins();
    context.stopPlugins();
    // Exactly one plugin was found, and its calls ran in order: register, start, stop.
    assertThat(CALLS).containsExactly("register true", "start", "stop");
  }
}
