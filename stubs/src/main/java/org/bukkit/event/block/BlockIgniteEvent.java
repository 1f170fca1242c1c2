// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final IgniteCause cause;
    private final Entity ignitingEntity;
    private final Block ignitingBlock;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) { this(theBlock, cause, ignitingEntity, null); }

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Block ignitingBlock) { this(theBlock, cause, null, ignitingBlock); }

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity, Block ignitingBlock) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
        this.ignitingBlock = ignitingBlock;
    }

    public IgniteCause getCause() { return cause; }

    /** The player who lit it, or null. */
    public Player getPlayer() { return ignitingEntity instanceof Player ? (Player) ignitingEntity : null; }

    public enum IgniteCause { LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING, FIREBALL, ENDER_CRYSTAL, EXPLOSION, ARROW }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
