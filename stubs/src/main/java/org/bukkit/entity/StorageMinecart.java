// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface StorageMinecart extends Minecart, InventoryHolder { }
