// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** InventoryCreativeEvent has no list of its own and reaches these handlers. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClickType click;
    private final InventoryAction action;
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final int hotbarKey;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    public ItemStack getCursor() { return getView().getCursor(); }

    /** The item in the clicked slot (none outside the window). */
    public ItemStack getCurrentItem() { return slotType == InventoryType.SlotType.OUTSIDE ? current : getView().getItem(rawSlot); }

    public void setCurrentItem(ItemStack stack) {
        if (slotType == InventoryType.SlotType.OUTSIDE) current = stack;
        else getView().setItem(rawSlot, stack);
    }

    public void setCursor(ItemStack stack) { getView().setCursor(stack); }

    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }

    public int getRawSlot() { return rawSlot; }

    public int getHotbarButton() { return hotbarKey; }

    public InventoryAction getAction() { return action; }

    public ClickType getClick() { return click; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
