// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRegisterChannelEvent extends PlayerChannelEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerRegisterChannelEvent(Player player, String channel) { super(player, channel); }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
