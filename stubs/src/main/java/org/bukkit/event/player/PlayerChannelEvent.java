// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerChannelEvent extends PlayerEvent {

    public PlayerChannelEvent(Player player, String channel) {
        super(player);
    }
}
