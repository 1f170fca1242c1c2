// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Numbered slots of item stacks; an empty slot reads as null. */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Takes the amounts from similar stacks; returns what was not found, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    boolean contains(Material material);

    boolean contains(ItemStack item);

    HashMap<Integer, ? extends ItemStack> all(Material material);

    int first(Material material);

    int first(ItemStack item);

    boolean isEmpty();

    void clear(int index);

    void clear();

    List<HumanEntity> getViewers();

    InventoryType getType();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);

    Location getLocation();
}
