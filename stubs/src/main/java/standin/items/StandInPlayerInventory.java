// Stand-in of the server API for running and testing the plugin.
package standin.items;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory: 0-8 hotbar, 9-35 main (the storage addItem fills), 36-39 boots to helmet,
 * 40 off hand. It is also the player's EntityEquipment; hand and armour getters give air, never null.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    private final HumanEntity owner;
    /**
     * This class never changes it, so HAND always means hotbar slot 0. On a server the main hand
     * follows the slot the player has selected.
     */
    private int held;

    public StandInPlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, 41, null, "Inventory");
        this.owner = owner;
    }

    @Override protected int storage() { return 36; }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> throw new IllegalArgumentException("Player has no " + slot + " slot");
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack it = getItem(index(slot));
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(index(slot), item); }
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

    @Override public HumanEntity getHolder() { return owner; }
}
