// Stand-in of the server API for running and testing the plugin: an online player (standin.world.StandInPlayer).
package org.bukkit.entity;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    String getDisplayName();
    void setDisplayName(String name);
    void sendMessage(Component message);
    void kickPlayer(String message);
    void kick(Component message);
    boolean isSneaking();
    boolean isFlying();
    void setFlying(boolean flying);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    int getFoodLevel();
    Location getRespawnLocation();
    void setRespawnLocation(Location l);
    boolean canSee(Entity entity);
    void hideEntity(Plugin plugin, Entity entity);
    void updateInventory();
    void updateCommands();
    Set<String> getListeningPluginChannels();
    @Override Spigot spigot();

    class Spigot extends CommandSender.Spigot {
        /**
         * Empty here, so the message is dropped, while Bukkit's API class throws
         * UnsupportedOperationException.
         */
        public void sendMessage(ChatMessageType position, BaseComponent... components) { }
    }
}
