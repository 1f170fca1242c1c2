/*
 * Compares a player's items at quit with the next join when they left with a container screen
 * open, or closed one just before quitting. onClose stamps the tick a placed chest, barrel or
 * shulker box screen closed. onQuit uses that stamp or the open screen to decide whether to record
 * item counts with the time. onJoin ignores old records, computes the surplus with
 * ItemCounter.extra and removes it with take. purge drops records older than remember-minutes, and
 * take is also used by the death check.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Disconnect / crash dupe: a player who leaves (or crashes) with a barrel, chest or shulker box
 * open must come back with no more items than they left with. The inventory is counted at the
 * quit and again at the next join; copies that grew in between are removed and flagged.
 */
public final class DisconnectDupeCheck extends DupeCheck {

    /**
     * Counts at quit, the container text for the flag, and the wall-clock time in milliseconds.
     */
    private record Left(Map<ItemStack, Integer> items, String where, long time) {}

    private final Map<UUID, Left> left = new ConcurrentHashMap<>();
    /** Tick a container screen last closed, as the server may close it just before the quit. */
    private final Map<UUID, Long> closed = new ConcurrentHashMap<>();
    /**
     * At least one minute; the default of 30 gives 1,800,000 ms.
     */
    private long rememberMs;

    public DisconnectDupeCheck(BotchedGuard plugin, Setting setting) { super(plugin, setting); }

    @Override
    protected void load() {
        rememberMs = Math.max(1, num("remember-minutes", 30)) * 60_000L;
    }

    /** "chest at x,y,z" for a placed barrel, chest or shulker box, else null. */
    private static String container(Inventory top) {
        String t = top.getType().name();
        if (!t.equals("CHEST") && !t.equals("BARREL") && !t.equals("SHULKER_BOX")) return null;
        Location l = X.invLocation(top);
        // Without a location from X.invLocation the screen is not treated as a placed container.
        if (l == null) return null;
        // Example: a shulker box at 10,64,-3 gives "shulker box at 10,64,-3".
        return t.toLowerCase().replace('_', ' ') + " at " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        if (container(e.getInventory()) != null) closed.put(e.getPlayer().getUniqueId(), tick());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // The stamp is removed before the world test, so it never outlives this quit.
        Long c = closed.remove(p.getUniqueId());
        if (!enabled(p.getWorld())) return;
        String where = container(p.getOpenInventory().getTopInventory());
        // Closed in this tick or the last one counts as left open: the quit closed it.
        if (where == null && (c == null || tick() - c > 1)) return;
        // The quit count includes the cursor and replaces any earlier record.
        left.put(p.getUniqueId(), new Left(ItemCounter.count(p.getInventory().getContents(),
                new ItemStack[] {p.getItemOnCursor()}), where == null ? "a container" : "a " + where, System.currentTimeMillis()));
    }

    /**
     * LOWEST runs first, before other join listeners change the inventory.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        Left l = left.remove(p.getUniqueId());
        // The record is already removed, so an old or disabled one is simply dropped.
        if (l == null || System.currentTimeMillis() - l.time() > rememberMs || !enabled(p.getWorld())) return;
        // The join count leaves out the cursor, which the quit count included.
        Map<ItemStack, Integer> extra = ItemCounter.extra(l.items(), ItemCounter.count(p.getInventory().getContents()));
        if (extra.isEmpty()) return;
        List<ItemStack> removed = take(p.getInventory(), extra);
        if (!removed.isEmpty() && plugin.jail() != null) plugin.jail().vault().addDuped(p.getUniqueId(), removed);
        int n = 0;
        // n is 0 when take found none of the extras in top-level stacks.
        for (ItemStack i : removed) n += i.getAmount();
        flagDupe(p, p.getLocation(), "came back with more items than they left with while " + l.where()
                + " was open: " + ItemCounter.describe(extra, 5),
                n > 0 ? n + " extra items removed" : "logged (copies sit inside containers)");
    }

    /** Removes the extra amounts from the inventory's top-level stacks; returns what was taken. */
    static List<ItemStack> take(PlayerInventory inv, Map<ItemStack, Integer> extra) {
        // removeItem returns what it could not remove, and subtracting that gives the amount
        // taken. Example: 20 extra diamonds with 12 in the inventory leave 8 missing, so 12 are
        // removed and reported.
        List<ItemStack> out = new ArrayList<>();
        for (Map.Entry<ItemStack, Integer> x : extra.entrySet()) {
            ItemStack want = x.getKey().clone();
            want.setAmount(x.getValue());
            int missing = 0;
            // removeItem gets its own clone, so want still holds the full amount for the
            // subtraction.
            for (ItemStack rest : inv.removeItem(want.clone()).values()) missing += rest.getAmount();
            // Nothing taken, so nothing is reported for this item.
            if (x.getValue() - missing <= 0) continue;
            want.setAmount(x.getValue() - missing);
            out.add(want);
        }
        return out;
    }

    @Override
    public void purge(long now) {
        // Uses the same window as onJoin, so a record purged here would have been ignored anyway.
        left.values().removeIf(l -> now - l.time() > rememberMs);
    }
}
