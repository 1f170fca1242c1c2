// Stand-in of the server internals for running and testing the plugin: arm swing (hand 0 main, 1 off).
package net.minecraft.network.protocol.game;

public record ServerboundSwingPacket(int hand) {
    public static final int ID = 0;
}
