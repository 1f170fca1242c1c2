// Stand-in of the server API for running and testing the plugin.
package com.destroystokyo.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.block.EndGateway;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityTeleportEvent;

public class EntityTeleportEndGatewayEvent extends EntityTeleportEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final EndGateway gateway;

    public EntityTeleportEndGatewayEvent(Entity what, Location from, Location to, EndGateway gateway) {
        super(what, from, to);
        this.gateway = gateway;
    }

    public EndGateway getGateway() { return gateway; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
