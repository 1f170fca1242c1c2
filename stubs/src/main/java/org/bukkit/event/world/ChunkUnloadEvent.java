// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ChunkUnloadEvent(Chunk chunk) { this(chunk, true); }

    /**
     * Drops save; Bukkit keeps it for isSaveChunk.
     */
    public ChunkUnloadEvent(Chunk chunk, boolean save) {
        super(chunk);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
