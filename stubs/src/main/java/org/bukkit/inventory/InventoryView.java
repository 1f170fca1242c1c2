// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * An open window: the top inventory (raw slots 0 to its size - 1) over the player's own (the raw
 * slots after it), and the player's cursor.
 */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    String getTitle();

    /** The inventory a raw slot belongs to, or null outside the window. */
    Inventory getInventory(int rawSlot);

    /** The slot index inside getInventory(rawSlot). */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    ItemStack getCursor();

    void setCursor(ItemStack item);
}
