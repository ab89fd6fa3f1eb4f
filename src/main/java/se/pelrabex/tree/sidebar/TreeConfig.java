/*
 * Named, string-keyed configuration holding the tree sidebar's settings, such as the
 * show-breakdowns Boolean written by TreeSettings and read back by TreeSidebar; the name is the
 * key the configuration store looks it up by.
 */
package se.pelrabex.tree.sidebar;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.configuration.Configuration;

public class TreeConfig implements Configuration {

    public static final String SHOW_BREAKDOWNS = "se.pelrabex.tree.showBreakdowns";

    private final Map<String, Object> configs;
    private final String name;

    public TreeConfig(String name) {
        this.name = name;
        this.configs = Collections.synchronizedMap(new HashMap<String, Object>());
    }

    @Override
    public synchronized Object get(String key) {
        return configs.get(key);
    }

    public Object remove(String key) {
        return configs.remove(key);
    }

    @Override
    public void put(String key, Object value) {
        configs.put(key, value);
    }

    public boolean isEmpty() {
        return configs.isEmpty();
    }

    public int size() {
        return configs.size();
    }

    public String getConfigurationName() {
        return name;
    }

    /**
     * Returns the live synchronized map, not a copy; iterating it needs a lock on the map itself.
     */
    public Map<String, Object> getAll() {
        return configs;
    }

}
