// Stand-in of the server internals for running and testing the plugin: tab-complete request.
package net.minecraft.network.protocol.game;

public record ServerboundCommandSuggestionPacket(int id, String command) {
    public static final int ID = 3;
}
