// Stand-in of the server API for running and testing the plugin.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg) { super(msg); }

    public CommandException(String msg, Throwable cause) { super(msg, cause); }
}
