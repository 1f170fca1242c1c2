// Stand-in of the server API for running and testing the plugin.
package standin.items;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A window over top and bottom inventories. Raw slots run through the top, then the player's main
 * inventory (slots 9-35) and hotbar (0-8); with the player's own crafting grid on top, raw 5-8 are
 * the armour (helmet first) and 45 the off hand. The cursor is the player's.
 */
public class StandInView implements InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public StandInView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public String getTitle() { return title; }

    private boolean crafting() { return top.getType() == InventoryType.CRAFTING; }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (crafting() && rawSlot >= 5) return rawSlot <= 45 ? bottom : null;
        if (rawSlot < top.getSize()) return top;
        return rawSlot < top.getSize() + (bottom instanceof PlayerInventory ? 36 : bottom.getSize()) ? bottom : null;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (crafting() && rawSlot >= 5 && rawSlot <= 8) return 39 - (rawSlot - 5);
        if (crafting() && rawSlot == 45) return 40;
        int base = crafting() ? 9 : top.getSize();
        if (rawSlot < base) return rawSlot;
        int slot = rawSlot - base;
        return bottom instanceof PlayerInventory ? (slot < 27 ? slot + 9 : slot - 27) : slot;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        // For a slot outside both inventories, the item is dropped silently. Bukkit's
        // InventoryView drops a non-null item at the player's location instead.
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
    @Override public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
}
