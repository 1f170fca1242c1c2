// Stand-in of the server API for running and testing the plugin.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }

    public InvalidDescriptionException(String message) { super(message); }
}
