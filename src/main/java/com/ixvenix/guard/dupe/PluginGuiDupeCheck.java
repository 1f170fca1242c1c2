package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Custom GUIs of other plugins.
 *
 * A slot whose take-out the menu itself cancels is a "button". The first such
 * cancelled click arms the menu: every other occupied slot that the player
 * has not freely picked up from or put an item into is locked as well. Once
 * armed, taking a locked item out by double-click collect, shift-click,
 * number/offhand key, drop key, creative middle-click or drag is cancelled
 * and flagged.
 *
 * Slots the player picks up from normally or puts items into are never
 * locked. Vanilla inventories, block/entity holders and this plugin's own
 * menus are ignored; "ignore-menus-from" exempts a providing plugin.
 */
public final class PluginGuiDupeCheck extends DupeCheck {

    /**
     * Tracks one open top inventory for one player. Slots are raw view slots, so 0 to
     * top.getSize()-1 belong to the menu and anything higher is the player's own inventory.
     */
    private static final class Menu {
        final Inventory top;
        final String owner;
        final Set<Integer> locked = new HashSet<>(); // buttons: take-outs the menu cancelled
        /**
         * Slots the player picked up from without the menu cancelling. These override locked.
         */
        final Set<Integer> free = new HashSet<>();
        final Set<Integer> putIn = new HashSet<>();  // slots the player put items INTO
        /**
         * Set by the first cancelled take-out. Until then nothing counts as locked, even if locked
         * already holds slots.
         */
        boolean armed;
        Menu(Inventory top, String owner) { this.top = top; this.owner = owner; }
        boolean isLocked(int raw) {
            // Free and put-in slots win over locked, so a slot in both sets is not locked. Raw
            // slots outside the menu are never locked.
            if (!armed || raw < 0 || raw >= top.getSize() || free.contains(raw)
                || putIn.contains(raw)) return false;
            return locked.contains(raw);
        }
    }

    private final Map<UUID, Menu> menus = new ConcurrentHashMap<>();
    private Set<String> ignore = J.set();

    public PluginGuiDupeCheck(BotchedGuard plugin, Setting setting) { super(plugin, setting); }

    /**
     * Names are compared lower-cased. Tracked menus are dropped so that state learned under the
     * old settings is not kept.
     */
    @Override protected void load() {
        Set<String> s = new HashSet<>();
        for (String n : list("ignore-menus-from")) s.add(n.toLowerCase(Locale.ROOT));
        ignore = s;
        menus.clear();
    }

    private String menuOwner(Inventory top) {
        // The player's own crafting and creative views are never tracked.
        if (top.getType() == InventoryType.CRAFTING || top.getType() == InventoryType.CREATIVE) return null;
        if (X.invLocation(top) != null) return null;
        InventoryHolder h = top.getHolder();
        // Inventories held by blocks, double chests or entities are containers, not plugin menus.
        if (h instanceof BlockState || h instanceof DoubleChest || h instanceof Entity)
            return null;
        // A holder-less inventory is still tracked under this name. Only an "unknown plugin" entry
        // in ignore-menus-from exempts it.
        if (h == null) return "unknown plugin";
        // This plugin's own menus are recognised by package prefix.
        if (h.getClass().getName().startsWith("com.ixvenix.guard.")) return null;
        try {
            // getProvidingPlugin throws for classes not loaded by a plugin. Any failure leaves the
            // menu untracked.
            return JavaPlugin.getProvidingPlugin(h.getClass()).getName();
        } catch (Throwable t) { return null; }
    }

    /**
     * A different top inventory replaces the old entry and its learned state. Returns null, and
     * removes any old entry, when the inventory is no menu or its owner is ignored.
     */
    private Menu menu(Player p, Inventory top) {
        Menu m = menus.get(p.getUniqueId());
        if (m != null && m.top.equals(top)) return m;
        String owner = menuOwner(top);
        if (owner == null || ignore.contains(owner.toLowerCase(Locale.ROOT))) {
            menus.remove(p.getUniqueId());
            return null;
        }
        m = new Menu(top, owner);
        menus.put(p.getUniqueId(), m);
        return m;
    }

    /**
     * SWAP_WITH_CURSOR is both a pickup and a put-in, so such a slot ends up free and put-in.
     */
    private static boolean normalPickup(InventoryAction a) {
        return a == InventoryAction.PICKUP_ALL || a == InventoryAction.PICKUP_HALF
                || a == InventoryAction.PICKUP_ONE || a == InventoryAction.PICKUP_SOME
                || a == InventoryAction.SWAP_WITH_CURSOR;
    }

    /** Learn buttons and put-in slots. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void learn(InventoryClickEvent e) {
        // At MONITOR the menu plugin's handlers have already run, so isCancelled tells a button
        // apart from a normal slot.
        if (!(e.getWhoClicked() instanceof Player p) || !enabled(p.getWorld())) return;
        Inventory top = e.getView().getTopInventory();
        int raw = e.getRawSlot();
        boolean inTop = raw >= 0 && raw < top.getSize();
        InventoryAction a = e.getAction();

        if (e.isCancelled()) {
            // the menu denied taking this item: the slot is a button, and the
            // first one arms the menu and locks every other occupied slot that
            // is not known as free or as a put-in
            if (!inTop) return;
            // Plain left or right clicks count as take-outs whatever the action is.
            boolean take = normalPickup(a) || e.getClick() == ClickType.LEFT
                    || e.getClick() == ClickType.RIGHT;
            if (!take) return;
            ItemStack cur = e.getCurrentItem();
            // Cancelled clicks on empty slots teach nothing.
            if (cur == null || M.isAir(cur.getType())) return;
            Menu m = menu(p, top);
            if (m == null) return;
            m.locked.add(raw);
            // Arming happens once. The sweep locks only what is occupied at that moment, and items
            // that appear later are locked only by their own cancelled click.
            if (!m.armed) {
                m.armed = true;
                for (int i = 0; i < top.getSize(); i++) {
                    ItemStack it = top.getItem(i);
                    if (it != null && !M.isAir(it.getType())
                            && !m.free.contains(i) && !m.putIn.contains(i)) m.locked.add(i);
                }
            }
            return;
        }

        // The click was allowed, so record which slots the player may use freely.
        Menu m = menus.get(p.getUniqueId());
        if (m == null || !m.top.equals(top)) {
            // ordinary inventory interaction; ignore, unless it shift-clicks an item into the menu
            if (!inTop && a != InventoryAction.MOVE_TO_OTHER_INVENTORY) return;
            m = menu(p, top);
            if (m == null) return;
        }

        if (inTop && (a == InventoryAction.PLACE_ALL || a == InventoryAction.PLACE_ONE
                || a == InventoryAction.PLACE_SOME || a == InventoryAction.SWAP_WITH_CURSOR)) {
            // Put-in slots stay unlocked even if the menu is armed later.
            m.putIn.add(raw);
        }
        if (inTop && normalPickup(a)) {
            m.free.add(raw);
            m.locked.remove(raw); // a slot the player may pick up from is never a button
        }
        // A shift-click from the player's inventory may fill menu slots that the event does not
        // name. These are found by comparing the menu one tick later.
        if (!inTop && a == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            watchShiftIn(p, m);
        }
    }

    /** Mark newly arrived items as put-ins once the server settles (so they
     *  are never treated as buttons). After deny, nothing moved -> no-op. */
    private void watchShiftIn(Player p, Menu m) {
        // Handlers run before the server applies the click, so this snapshot still shows the slots
        // empty.
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < m.top.getSize(); i++) {
            ItemStack it = m.top.getItem(i);
            if (it == null || M.isAir(it.getType())) empty.add(i);
        }
        // One tick later, any snapshot slot that is now occupied is taken as a put-in, even if it
        // was filled some other way in that tick.
        Sched.of(p).runDelayed(plugin, t -> {
            for (int i : empty) {
                ItemStack it = m.top.getItem(i);
                if (it != null && !M.isAir(it.getType())) {
                    m.putIn.add(i);
                    m.locked.remove(i);
                }
            }
        }, null, 1L);
    }

    /**
     * Clicks this handler cancels reach learn as cancelled, but they add a button only if they are
     * a pickup or a plain left or right click on an occupied menu slot.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void guard(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p) || !enabled(p.getWorld())) return;
        Inventory top = e.getView().getTopInventory();
        Menu m = menus.get(p.getUniqueId());
        // Nothing is blocked until the menu is armed.
        if (m == null || !m.top.equals(top) || !m.armed) return;
        int raw = e.getRawSlot();
        boolean inTop = raw >= 0 && raw < top.getSize();
        String how = null;

        switch (e.getAction()) {
            case COLLECT_TO_CURSOR -> {
                ItemStack cursor = e.getCursor();
                // Collect pulls matching items from the whole view, so it is blocked whenever a
                // locked slot holds an item similar to the cursor, whichever slot was clicked.
                // Because a placed-into slot stays in locked, isLocked is checked again here.
                for (int s : m.locked) {
                    if (!m.isLocked(s)) continue;
                    ItemStack it = top.getItem(s);
                    if (it != null && cursor != null && it.isSimilar(cursor)) {
                        how = "double-click collect";
                        break;
                    }
                }
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (inTop && m.isLocked(raw)) how = "shift-click";
            }
            case HOTBAR_SWAP, HOTBAR_MOVE_AND_READD -> {
                // The click type tells the offhand key apart from number keys.
                if (inTop && m.isLocked(raw)) how = e.getClick() == X.enumConst(ClickType.class,
                        "SWAP_OFFHAND") ? "offhand key" : "number key";
            }
            case DROP_ALL_SLOT, DROP_ONE_SLOT -> {
                if (inTop && m.isLocked(raw)) how = "drop key";
            }
            // creative middle-click clones the clicked item
            case CLONE_STACK -> {
                if (inTop && m.isLocked(raw) && p.getGameMode() == GameMode.CREATIVE)
                    how = "creative middle-click";
            }
            // For other actions, a locked slot is guarded only against the offhand key.
            default -> {
                if (inTop && m.isLocked(raw) && e.getClick() == X.enumConst(ClickType.class,
                        "SWAP_OFFHAND")) how = "offhand key";
            }
        }
        if (how == null) return;

        e.setCancelled(true);
        blockedMessage(p);
        // Every attempt is cancelled, but flagging is limited by one cooldown per player that is
        // shared by all click and drag paths.
        if (cooldownOk("gui|" + p.getUniqueId())) {
            // A collect can be clicked outside the menu, so the cursor names the item instead.
            ItemStack it = inTop ? top.getItem(raw) : e.getCursor();
            flagAttempt(p, p.getLocation(),
                    "tried to take " + (it == null ? "an item" : it.getType().name().toLowerCase())
                    + " out of a " + m.owner + " menu with " + how, "click cancelled");
        }
    }

    /** Drags over locked buttons are denied (drags that miss the buttons
     *  still work). */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void guardDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player p) || !enabled(p.getWorld())) return;
        Inventory top = e.getView().getTopInventory();
        Menu m = menus.get(p.getUniqueId());
        if (m == null || !m.top.equals(top) || !m.armed) return;
        // Raw slots include the player's inventory, and those are skipped. A single locked slot
        // cancels the whole drag.
        for (int raw : e.getRawSlots()) {
            if (raw < top.getSize() && m.isLocked(raw)) {
                e.setCancelled(true);
                blockedMessage(p);
                if (cooldownOk("gui|" + p.getUniqueId()))
                    flagAttempt(p, p.getLocation(), "dragged over locked buttons in a " + m.owner + " menu", "drag cancelled");
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        // Reopening the same menu starts over, unarmed.
        menus.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        menus.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Holds raw locked entries, including slots isLocked would reject and entries from before
     * arming.
     */
    List<Integer> lockedSlots(UUID player) {
        Menu m = menus.get(player);
        return m == null ? J.list() : J.listCopy(m.locked);
    }
}
