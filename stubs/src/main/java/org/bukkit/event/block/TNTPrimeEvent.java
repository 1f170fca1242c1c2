// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class TNTPrimeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final PrimeCause igniterCause;
    private final Entity primingEntity;

    /**
     * primingBlock is ignored here, so there is no getPrimingBlock as in Bukkit.
     */
    public TNTPrimeEvent(Block block, PrimeCause igniterCause, Entity primingEntity, Block primingBlock) {
        super(block);
        this.igniterCause = igniterCause;
        this.primingEntity = primingEntity;
    }

    public PrimeCause getCause() { return igniterCause; }

    public Entity getPrimingEntity() { return primingEntity; }

    public enum PrimeCause { FIRE, REDSTONE, PLAYER, EXPLOSION, PROJECTILE, BLOCK_BREAK, DISPENSER }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
