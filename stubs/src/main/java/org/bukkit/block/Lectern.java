// Stand-in of the server API for running and testing the plugin: a lectern holding one book.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Lectern extends TileState, InventoryHolder {
}
