// Stand-in of the server API for running and testing the plugin: two joined chests.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Chest left, right;
    private final Inventory inventory;

    public DoubleChest(Chest left, Chest right, Inventory inventory) {
        this.left = left; this.right = right; this.inventory = inventory;
    }

    @Override public Inventory getInventory() { return inventory; }
    public World getWorld() { return left.getWorld(); }
    public Location getLocation() {
        Location a = left.getLocation(), b = right.getLocation();
        return new Location(a.getWorld(), (a.getX() + b.getX()) / 2 + 0.5, a.getY() + 0.5, (a.getZ() + b.getZ()) / 2 + 0.5);
    }
    public double getX() { return getLocation().getX(); }
    public double getY() { return getLocation().getY(); }
    public double getZ() { return getLocation().getZ(); }
}
