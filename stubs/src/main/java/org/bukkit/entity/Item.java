// Stand-in of the server API for running and testing the plugin: a dropped item.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    UUID getThrower();
    void setThrower(UUID thrower);
}
