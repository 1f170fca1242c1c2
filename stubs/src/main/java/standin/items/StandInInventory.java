// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots of item stacks. A slot keeps its own copy of what is set, and getItem hands out that stack
 * itself, so changing it changes the slot (as the server's mirrors do). getViewers is the live list
 * the world part adds a player to on opening and removes it from on closing.
 */
public class StandInInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryType type;
    private final InventoryHolder holder;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryType type, int size, InventoryHolder holder, String title) {
        this.type = type;
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** The window title given at creation. */
    public String title() { return title; }

    /** How many leading slots addItem, removeItem and the searches use. */
    protected int storage() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public int getMaxStackSize() { return 99; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack s = slots[index];
        if (s != null && (s.getType().isAir() || s.getAmount() <= 0)) slots[index] = s = null;
        return s;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount(), max = Math.max(1, Math.min(getMaxStackSize(), item.getMaxStackSize()));
            for (int s = 0; s < storage() && amount > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur == null || cur.getAmount() >= max || !cur.isSimilar(item)) continue;
                int take = Math.min(max - cur.getAmount(), amount);
                cur.setAmount(cur.getAmount() + take);
                amount -= take;
            }
            for (int s = 0; s < storage() && amount > 0; s++) {
                if (getItem(s) != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(max, amount));
                slots[s] = put;
                amount -= put.getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int s = 0; s < storage() && amount > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur == null || !cur.isSimilar(items[i])) continue;
                int take = Math.min(cur.getAmount(), amount);
                if (take == cur.getAmount()) slots[s] = null;
                else cur.setAmount(cur.getAmount() - take);
                amount -= take;
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public boolean contains(Material material) { return first(material) >= 0; }
    @Override public boolean contains(ItemStack item) { return first(item) >= 0; }

    @Override
    public HashMap<Integer, ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> out = new HashMap<>();
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null && slots[i].getType() == material) out.put(i, slots[i]);
        return out;
    }

    @Override
    public int first(Material material) {
        for (int i = 0; i < storage(); i++) if (getItem(i) != null && slots[i].getType() == material) return i;
        return -1;
    }

    @Override
    public int first(ItemStack item) {
        for (int i = 0; i < storage(); i++) if (item != null && item.equals(getItem(i))) return i;
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null) return false;
        return true;
    }

    @Override public void clear(int index) { slots[index] = null; }
    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public List<HumanEntity> getViewers() { return viewers; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    /**
     * useSnapshot is ignored, so the same holder object comes back either way, whereas the server
     * can give a live holder rather than a snapshot.
     */
    @Override public InventoryHolder getHolder(boolean useSnapshot) { return getHolder(); }

    @Override
    public Location getLocation() {
        InventoryHolder h = getHolder();
        if (h instanceof BlockState bs) return bs.getLocation();
        if (h instanceof DoubleChest dc) return dc.getLocation();
        if (h instanceof Entity e) return e.getLocation();
        return null;
    }

    /**
     * This walks a copy of the slot array taken at this call, so slots set during iteration are
     * not seen, whereas the server's iterator reads each slot as it reaches it.
     */
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
