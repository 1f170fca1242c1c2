// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public InventoryCloseEvent(InventoryView transaction) { this(transaction, Reason.UNKNOWN); }

    public InventoryCloseEvent(InventoryView transaction, Reason reason) {
        super(transaction);
    }

    public HumanEntity getPlayer() { return transaction.getPlayer(); }

    public enum Reason { UNKNOWN, TELEPORT, CANT_USE, UNLOADED, OPEN_NEW, PLAYER, DISCONNECT, DEATH, PLUGIN }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
