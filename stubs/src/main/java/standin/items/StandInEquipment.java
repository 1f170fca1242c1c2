// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A mob's equipment by slot; reads give copies, air for an empty slot. */
public class StandInEquipment implements EntityEquipment {
    private final Entity holder;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public StandInEquipment(Entity holder) { this.holder = holder; }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack it = items.get(slot);
        return it == null ? new ItemStack(Material.AIR) : it.clone();
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.getType().isAir()) items.remove(slot);
        else items.put(slot, item.clone());
    }

    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
    @Override public ItemStack getItemInHand() { return getItemInMainHand(); }
    @Override public void setItemInHand(ItemStack item) { setItemInMainHand(item); }
    @Override public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    @Override public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    @Override public ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
    @Override public void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }
    @Override public ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
    @Override public void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }
    @Override public ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
    @Override public void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }
    @Override public Entity getHolder() { return holder; }
}
