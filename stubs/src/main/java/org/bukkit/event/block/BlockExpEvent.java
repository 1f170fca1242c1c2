// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class BlockExpEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * exp is ignored here, while Bukkit keeps it for getExpToDrop.
     */
    public BlockExpEvent(Block block, int exp) {
        super(block);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
