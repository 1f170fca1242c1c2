// Stand-in of the server internals for running and testing the plugin: a player's play-phase listener.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl {
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) { this.connection = connection; }
}
