// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    /**
     * This stub has no setFoodLevel, so the level never changes; Bukkit's setFoodLevel can change
     * it.
     */
    private int level;
    private final ItemStack item;

    public FoodLevelChangeEvent(HumanEntity what, int level) { this(what, level, null); }

    public FoodLevelChangeEvent(HumanEntity what, int level, ItemStack item) {
        super(what);
        this.level = level;
        this.item = item;
    }

    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }

    public ItemStack getItem() { return item == null ? null : item.clone(); }

    public int getFoodLevel() { return level; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
