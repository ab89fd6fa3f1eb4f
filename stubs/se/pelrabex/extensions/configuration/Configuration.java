/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.configuration;

public interface Configuration {

    String getConfigurationName();

    Object get(String key);

    void put(String key, Object value);
}
