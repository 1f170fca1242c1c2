// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 boots/leggings/chestplate/helmet, 40 off hand.
 */
public interface PlayerInventory extends Inventory {
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    @Deprecated
    ItemStack getItemInHand();

    @Deprecated
    void setItemInHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    @Override
    HumanEntity getHolder();
}
