// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntityPortalEvent extends EntityTeleportEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public EntityPortalEvent(Entity entity, Location from, Location to) { super(entity, from, to); }

    /**
     * searchRadius is ignored here; Bukkit keeps it for getSearchRadius.
     */
    public EntityPortalEvent(Entity entity, Location from, Location to, int searchRadius) {
        super(entity, from, to);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
