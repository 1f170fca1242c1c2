// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event {
    protected Hanging hanging;

    protected HangingEvent(Hanging painting) { hanging = painting; }

    public Hanging getEntity() { return hanging; }
}
