// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();

    List<ItemStack> getItems();

    void setItems(List<ItemStack> items);

    void addItem(ItemStack item);

    BundleMeta clone();
}
