// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }

    public EventException(String message) { super(message); }
}
