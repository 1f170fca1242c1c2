// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.block;

import org.bukkit.GameEvent;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockReceiveGameEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * Stored, but this stub has no getEvent accessor, unlike Bukkit, which returns it.
     */
    private final GameEvent event;
    private final Entity entity;

    public BlockReceiveGameEvent(GameEvent event, Block block, Entity entity) {
        super(block);
        this.event = event;
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
