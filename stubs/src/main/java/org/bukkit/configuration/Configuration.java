// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
