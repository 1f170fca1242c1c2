// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    /**
     * The argument is ignored here. Bukkit keeps it and returns it from configuration().
     */
    protected ConfigurationOptions(Configuration configuration) { }

    public boolean copyDefaults() { return copyDefaults; }

    public ConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}
