// Stand-in of the server internals for running and testing the plugin: the player handle that
// crash/PacketInjector walks to reach the player's Netty channel.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.entity.Player;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(new Connection());

    public ServerPlayer(Player bukkit) { }
}
