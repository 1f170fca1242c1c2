// Stand-in of the server internals for running and testing the plugin: a plugin message's channel and data.
package net.minecraft.network.protocol.common.custom;

public record DiscardedPayload(String id, byte[] data) { }
