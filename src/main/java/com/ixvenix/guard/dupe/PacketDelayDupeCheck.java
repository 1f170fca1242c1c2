/*
 * Rate-limits inventory clicks and drags per player and cancels the ones over the limits. Both
 * handlers run at LOWEST and go through handle(). handle() cancels everything from dead players
 * and otherwise asks over() to count the action in a per-player window keyed by UUID. A window
 * holds a per-tick count, reset on each new tick, and a per-second count, reset every 1000 ms of
 * wall time. Once one second has collected flagAfter blocked actions, the player is reported,
 * subject to cooldown. load reads the limits and clears the windows, and quitting drops a player's
 * window.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Delay / packet-order dupe.
 *
 * A burst guard: it cancels inventory clicks only once the click rate goes
 * over the per-tick, per-second or bundle-per-tick limits, and cancels all
 * clicks from dead players.
 */
public final class PacketDelayDupeCheck extends DupeCheck {

    /**
     * Counters for one player. tick -1 forces a reset on first use, and secStart 0 makes the first
     * call open a new second.
     */
    private static final class Win {
        long tick = -1;
        int inTick;
        int bundleInTick;
        long secStart;
        int inSec;
        int over;
    }

    private final Map<UUID, Win> wins = new ConcurrentHashMap<>();
    private int maxPerTick, maxPerSecond, maxBundlePerTick, flagAfter;

    public PacketDelayDupeCheck(BotchedGuard plugin, Setting setting) { super(plugin, setting); }

    @Override protected void load() {
        // Configured values are floored, so a configured 0 per tick becomes 2 and 5 per second
        // becomes 10.
        maxPerTick = Math.max(2, num("max-clicks-per-tick", 12));
        maxPerSecond = Math.max(10, num("max-clicks-per-second", 80));
        maxBundlePerTick = Math.max(1, num("max-bundle-clicks-per-tick", 3));
        flagAfter = Math.max(1, num("flag-after-blocked-clicks", 5));
        wins.clear();
    }

    private static boolean bundle(ItemStack i) { return i != null && M.BUNDLES.contains(i.getType()); }

    private boolean over(Player p, boolean isBundle) {
        long t = tick(), now = System.currentTimeMillis();
        Win w = wins.computeIfAbsent(p.getUniqueId(), k -> new Win());
        boolean bad;
        // The window is locked because the concurrent map guards only insertion, not the updates
        // to these counters.
        synchronized (w) {
            if (w.tick != t) { w.tick = t; w.inTick = 0; w.bundleInTick = 0; }
            if (now - w.secStart >= 1000) { w.secStart = now; w.inSec = 0; w.over = 0; }
            w.inTick++;
            w.inSec++;
            if (isBundle) w.bundleInTick++;
            // With the default 12 per tick, the 13th click in one tick is over. A bundle click is
            // also over when it is the 4th bundle click of that tick under the default of 3.
            bad = w.inTick > maxPerTick
                || w.inSec > maxPerSecond
                || (isBundle && w.bundleInTick > maxBundlePerTick);
            if (bad) w.over++;
        }
        return bad;
    }

    private void handle(Player p, Cancellable e, boolean isBundle) {
        if (!enabled(p.getWorld())) return;
        // Dead players have every click cancelled without it being counted or reported.
        if (p.isDead()) { e.setCancelled(true); return; }
        if (!over(p, isBundle)) return;
        e.setCancelled(true);
        // The window is re-read after over() so its counters can be quoted in the report. The null
        // branch applies only if the window was removed in between.
        Win w = wins.get(p.getUniqueId());
        int blocked = w == null ? 0 : w.over;
        if (blocked >= flagAfter && cooldownOk("pd|" + p.getUniqueId())) {
            flagAttempt(p, p.getLocation(),
                (isBundle ? "bundle " : "") + "inventory clicks came in too fast ("
                    + (w == null ? "?" : (w.inTick + " in one tick, " + w.inSec + " in 1s"))
                    + ", limits " + maxPerTick + "/tick, " + maxPerSecond + "/s"
                    + (isBundle ? ", " + maxBundlePerTick + " bundle/tick" : "") + ")",
                blocked + " clicks cancelled");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        // A click counts as a bundle click when either the clicked slot's item or the cursor item
        // is a bundle type.
        handle(p, e, bundle(e.getCurrentItem()) || bundle(e.getCursor()));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        handle(p, e, bundle(e.getOldCursor()));
    }

    /**
     * Removing the window on quit keeps the map limited to players who have clicked since joining.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) { wins.remove(e.getPlayer().getUniqueId()); }
}
