/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.configuration;

public interface ConfigurationStore {

    Configuration getConfiguration(String name);

    void addConfiguration(Configuration configuration);
}
