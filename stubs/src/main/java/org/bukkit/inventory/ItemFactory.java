// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes the right kind of meta for a material. */
public interface ItemFactory {
    ItemMeta getItemMeta(Material material);

    ItemMeta asMetaFor(ItemMeta meta, Material material);
}
