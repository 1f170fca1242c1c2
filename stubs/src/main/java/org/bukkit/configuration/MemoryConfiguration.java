// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration;

/** A configuration held in memory, with an optional second configuration of defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() { }

    public MemoryConfiguration(Configuration defaults) { this.defaults = defaults; }

    /**
     * Null is accepted here and just clears the defaults. Bukkit rejects null.
     */
    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    @Override public Configuration getDefaults() { return defaults; }

    @Override public ConfigurationSection getParent() { return null; }

    @Override public ConfigurationOptions options() {
        if (options == null) options = new ConfigurationOptions(this) { };
        return options;
    }
}
