/* Stand-in for the host application: its configuration store, in memory. */
package se.pelrabex.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationStore;

/** Keeps configurations by name. */
public class MemoryConfigurationStore implements ConfigurationStore {

    private final Map<String, Configuration> configurations = new ConcurrentHashMap<>();

    @Override
    public Configuration getConfiguration(String name) {
        return configurations.get(name);
    }

    @Override
    public void addConfiguration(Configuration configuration) {
        configurations.put(configuration.getConfigurationName(), configuration);
    }
}
