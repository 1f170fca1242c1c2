// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
