// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override PlayerInventory getInventory();
    Inventory getEnderChest();
    ItemStack getItemOnCursor();
    void setItemOnCursor(ItemStack item);
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
}
