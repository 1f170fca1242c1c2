// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();
    void setItem(ItemStack item);
    void setItem(ItemStack item, boolean playSound);
}
