// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final Inventory sourceInventory;
    private final Inventory destinationInventory;
    private ItemStack itemStack;

    /**
     * A null item is kept without a check, unlike Bukkit, which rejects it with an
     * IllegalArgumentException; here getItem then fails on clone.
     */
    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
        this.sourceInventory = sourceInventory;
        this.itemStack = itemStack;
        this.destinationInventory = destinationInventory;
    }

    public Inventory getSource() { return sourceInventory; }

    public ItemStack getItem() { return itemStack.clone(); }

    public void setItem(ItemStack itemStack) { this.itemStack = itemStack.clone(); }

    public Inventory getDestination() { return destinationInventory; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
