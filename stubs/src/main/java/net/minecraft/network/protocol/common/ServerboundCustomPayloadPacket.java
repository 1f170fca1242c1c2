// Stand-in of the server internals for running and testing the plugin: plugin message from the client.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.DiscardedPayload;

public record ServerboundCustomPayloadPacket(DiscardedPayload payload) {
    public static final int ID = 1;
}
