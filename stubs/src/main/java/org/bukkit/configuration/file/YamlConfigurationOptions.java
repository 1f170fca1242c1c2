// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions(YamlConfiguration configuration) { super(configuration); }

    @Override public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    @Override public YamlConfigurationOptions header(String value) { super.header(value); return this; }
}
