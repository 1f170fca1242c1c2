// Stand-in of the server API for running and testing the plugin: donkeys, mules and llamas.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface ChestedHorse extends Tameable, Vehicle, InventoryHolder {
    boolean isCarryingChest();
    void setCarryingChest(boolean chest);
}
