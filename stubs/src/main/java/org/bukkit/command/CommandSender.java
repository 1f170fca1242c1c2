// Stand-in of the server API for running and testing the plugin.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    void sendMessage(String message);

    void sendMessage(String... messages);

    Server getServer();

    String getName();

    Spigot spigot();

    /** Chat-component messages; senders that take them override these. */
    class Spigot {
        public void sendMessage(BaseComponent component) { throw new UnsupportedOperationException("Not supported yet."); }

        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
