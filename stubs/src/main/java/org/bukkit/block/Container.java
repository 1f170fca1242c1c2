// Stand-in of the server API for running and testing the plugin: a block state holding an inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
}
