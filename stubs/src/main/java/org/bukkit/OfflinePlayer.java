// Stand-in of the server API for running and testing the plugin: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    boolean hasPlayedBefore();
}
