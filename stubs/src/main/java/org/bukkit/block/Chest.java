// Stand-in of the server API for running and testing the plugin.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {
    /** This chest's own 27 slots, even when it is half of a double chest. */
    Inventory getBlockInventory();
}
