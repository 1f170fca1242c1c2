// Stand-in of the server API for running and testing the plugin.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface ChiseledBookshelf extends TileState, InventoryHolder { }
