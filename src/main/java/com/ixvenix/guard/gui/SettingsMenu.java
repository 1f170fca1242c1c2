/*
 * Builds and drives two chest menus for switching detection settings globally: a 27-slot main page
 * with one icon per category, and a 54-slot category page listing that category's settings above a
 * bottom control row. Each menu inventory gets a Holder whose category is null on the main page,
 * and the click handler uses it both to recognise these menus and to tell the pages apart. Clicks
 * are cancelled first, then filtered, then passed to handle through the player's scheduler. A
 * change writes the config, submits an audit detection and reopens the page so the lore shows the
 * new state.
 */
package com.ixvenix.guard.gui;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Items;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.config.GuardConfig;
import com.ixvenix.guard.flag.Detection;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** GUI for toggling detection checks on and off without touching the config files. One global on/off switch for each check. */
public final class SettingsMenu implements Listener {

    /**
     * Checked on every click; a player without it has the menu closed instead of acting.
     */
    public static final String PERM = "botchedguard.settings";

    /** Sections shown on the main page, in display order. */
    private static final Category[] CATS = {
            Category.DUPE, Category.LAG, Category.CRASH, Category.MEDIUM, Category.TRAP};

    /**
     * CAT_SLOTS[i] shows CATS[i], and handle maps a slot back by the same index, so both arrays
     * must keep the same length and order; 11 to 15 are the middle of the 27-slot main page.
     */
    private static final int[] CAT_SLOTS = {11, 12, 13, 14, 15};
    /**
     * The control slots all lie in the bottom row (45 to 53) of the category page, so they sit
     * past any setting index, which openCategory keeps below 45.
     */
    private static final int BACK = 49;
    private static final int ALL_ON = 47;
    private static final int ALL_OFF = 51;

    /**
     * Marks an inventory as belonging to this menu; a null category means the main page.
     */
    public static final class Holder implements InventoryHolder {
        final Category category; Inventory inv;
        Holder(Category c) { category = c; }
        @Override public Inventory getInventory() { return inv; }
    }

    private final BotchedGuard plugin;

    public SettingsMenu(BotchedGuard plugin) { this.plugin = plugin; }

    public void openMain(Player p) {
        Holder h = new Holder(null);
        Inventory inv = Bukkit.createInventory(h, 27, Items.title("<dark_gray>BotchedGuard Settings"));
        // Set after creation because createInventory needs the holder first, so getInventory
        // returns null until this line runs.
        h.inv = inv;
        // Every slot gets a pane first, and the category icons below overwrite five of them.
        fill(inv);
        GuardConfig cfg = plugin.guardConfig();
        for (int i = 0; i < CATS.length; i++) {
            Category c = CATS[i];
            // Lore then reads, for example, "3/7 switches on" for three enabled settings out of
            // seven.
            int on = cfg.countEnabled(c);
            int total = Setting.of(c).size();
            List<String> lore = new ArrayList<>();
            lore.add("<gray>" + c.description());
            lore.add("");
            lore.add("<white>" + on + "<gray>/<white>" + total + " <gray>switches on");
            lore.add("");
            lore.add("<yellow>Click to open");
            inv.setItem(CAT_SLOTS[i], item(c.icon(), "<gold><bold>" + c.display(), lore));
        }
        p.openInventory(inv);
    }

    public void openCategory(Player p, Category c) {
        Holder h = new Holder(c);
        Inventory inv = Bukkit.createInventory(h, 54, Items.title("<dark_gray>BotchedGuard: " + c.display()));
        h.inv = inv;
        GuardConfig cfg = plugin.guardConfig();
        List<Setting> list = Setting.of(c);
        // Only the first 45 settings get slots, since slots 45 to 53 are the control row.
        for (int i = 0; i < list.size() && i < 45; i++) {
            Setting s = list.get(i);
            boolean on = cfg.enabledGlobal(s);
            List<String> lore = new ArrayList<>();
            lore.add("<gray>" + s.description());
            lore.add("");
            lore.add("<gray>Status: " + (on ? "<green><bold>ON" : "<red><bold>OFF"));
            lore.add("<gray>Default: " + (s.defaultOn() ? "<green>ON" : "<red>OFF"));
            lore.add("<dark_gray>Setting: checks." + s.path());
            if (!plugin.checks().isImplemented(s)) {
                lore.add("<dark_gray>Protection arrives in build phase " + s.phase());
            }
            lore.add("");
            lore.add("<yellow>Click to turn " + (on ? "OFF" : "ON"));
            ItemStack it = item(s.icon(), (on ? "<green>" : "<red>") + s.displayName(), lore);
            // The glint marks enabled settings alongside the green name.
            if (on) Items.glint(it);
            inv.setItem(i, it);
        }
        // Fills the bottom row with panes before the three controls overwrite slots 47, 49 and 51.
        for (int i = 45; i < 54; i++) inv.setItem(i, pane());
        inv.setItem(ALL_ON, item(M.icon("LIME_DYE"), "<green>Turn all ON",
                J.list("<gray>Every switch in this group")));
        inv.setItem(BACK, item(M.ARROW, "<yellow>Back", J.list()));
        inv.setItem(ALL_OFF, item(M.icon("GRAY_DYE"), "<red>Turn all OFF",
                J.list("<gray>Every switch in this group")));
        p.openInventory(inv);
    }

    private static void fill(Inventory inv) { for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, pane()); }
    private static ItemStack pane() { return Items.pane(); }
    /**
     * A null material falls back to PAPER so a missing icon still shows an item.
     */
    private static ItemStack item(Material mat, String name, List<String> lore) {
        return Items.make(new ItemStack(mat == null ? Material.PAPER : mat), name, lore);
    }
    private static ItemStack item(ItemStack base, String name, List<String> lore) {
        return Items.make(base, name, lore);
    }

    /**
     * LOWEST runs before the other priorities, so later listeners already see the event cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) return;
        // Cancelling before the checks below also blocks clicks in the player's own inventory
        // while the menu is open.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        // Shift, number-key and other click types do nothing.
        if (e.getClick() != ClickType.LEFT && e.getClick() != ClickType.RIGHT) return;
        if (!p.hasPermission(PERM)) { p.closeInventory(); return; }
        // Because only top-inventory clicks get here, the raw slot equals the index in the menu.
        int slot = e.getRawSlot();

        // Only the player, holder and slot are passed on; handle runs later through Sched and does
        // not use the event.
        Sched.of(p).run(plugin, t -> handle(p, h, slot), null);
    }

    private void handle(Player p, Holder h, int slot) {
        // On the main page, any slot outside CAT_SLOTS is a pane and is ignored.
        if (h.category == null) {
            for (int i = 0; i < CAT_SLOTS.length; i++) {
                if (CAT_SLOTS[i] == slot) { openCategory(p, CATS[i]); return; }
            }
            return;
        }
        // Back is tested before the list lookup because slot 49 lies past the settings area.
        if (slot == BACK) { openMain(p); return; }

        List<Setting> list = Setting.of(h.category);
        // Applies to every setting in the category, including any past the 45 shown, and writes
        // one audit entry for the whole group.
        if (slot == ALL_ON || slot == ALL_OFF) {
            boolean v = slot == ALL_ON;
            for (Setting s : list) plugin.guardConfig().set(s, null, v);
            audit(p, h.category.display() + " (all)", v);
            openCategory(p, h.category);
            return;
        }
        // Slots past the end of the list are ignored; otherwise the slot is the setting's list
        // index, as openCategory placed them.
        if (slot < 0 || slot >= list.size()) return;
        Setting s = list.get(slot);
        // The new value is the inverse of the current global state, so each click flips the
        // switch.
        boolean v = !plugin.guardConfig().enabledGlobal(s);
        plugin.guardConfig().set(s, null, v);
        audit(p, s.path(), v);
        // Reopening rebuilds the page so status lines and glints match the config.
        openCategory(p, h.category);
    }

    /**
     * Records the change as a SYSTEM detection named SETTING-CHANGED with the player and location,
     * with details such as "<path> turned OFF (global) from settings menu".
     */
    private void audit(Player p, String what, boolean on) {
        plugin.flags().submit(Detection
                .of(Category.SYSTEM, "SETTING-CHANGED")
                .player(p).at(p.getLocation())
                .details(what + " turned " + (on ? "ON" : "OFF") + " (global) from settings menu")
                .action("config saved"));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent e) {
        // Drags are cancelled whenever the top inventory is one of these menus.
        if (e.getView().getTopInventory().getHolder() instanceof Holder) e.setCancelled(true);
    }
}
