// Stand-in of the server API for running and testing the plugin.
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.block.EndGateway;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PlayerTeleportEndGatewayEvent extends PlayerTeleportEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final EndGateway gateway;

    public PlayerTeleportEndGatewayEvent(Player player, Location from, Location to, EndGateway gateway) {
        super(player, from, to, TeleportCause.END_GATEWAY);
        this.gateway = gateway;
    }

    public EndGateway getGateway() { return gateway; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
