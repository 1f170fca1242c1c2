// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String msg) { super(msg); }

    public InvalidConfigurationException(Throwable cause) { super(cause); }

    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
