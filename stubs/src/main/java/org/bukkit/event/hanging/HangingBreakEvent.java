// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** HangingBreakByEntityEvent has no list of its own and reaches these handlers. */
public class HangingBreakEvent extends HangingEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final RemoveCause cause;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    public RemoveCause getCause() { return cause; }

    public enum RemoveCause { ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
