// Stand-in of the server internals for running and testing the plugin: the server asks the client to load a pack.
package net.minecraft.network.protocol.common;

import java.util.UUID;

public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required) { }
