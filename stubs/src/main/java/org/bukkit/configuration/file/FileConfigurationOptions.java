// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class FileConfigurationOptions extends ConfigurationOptions {
    private String header;

    protected FileConfigurationOptions(FileConfiguration configuration) { super(configuration); }

    @Override public FileConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    public String header() { return header; }

    /** Comment lines written above the values on save. */
    public FileConfigurationOptions header(String value) { header = value; return this; }
}
