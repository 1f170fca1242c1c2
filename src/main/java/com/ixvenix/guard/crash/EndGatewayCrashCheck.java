/*
 * Refuses end gateway teleports by players or other entities that carry too many stacked riders or
 * pass through one gateway block too often in one wall-clock second. Both gateway events share one
 * handler, which cancels the event and flags it on the first limit hit. The per-block counters are
 * shared across events and trimmed by purge.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.destroystokyo.paper.event.entity.EntityTeleportEndGatewayEvent;
import com.destroystokyo.paper.event.player.PlayerTeleportEndGatewayEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.EndGateway;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;

public final class EndGatewayCrashCheck extends CrashCheck {

    private volatile int perSecond = 10;
    private volatile int maxRiders = 3;

    public EndGatewayCrashCheck(BotchedGuard plugin, Setting setting, CrashSystem system) {
        super(plugin, setting, system);
    }

    @Override
    protected void load() {
        // Floors the configured limits at 2 teleports per second and 1 rider.
        perSecond = Math.max(2, num("max-teleports-per-second", 10));
        maxRiders = Math.max(1, num("max-riders", 3));
    }

    /**
     * Counts every passenger below e, not e itself: a pig carrying a rider who carries another
     * gives 2. Past 16 levels it returns 1000, so a deeper stack is over any smaller limit.
     */
    private static int riders(Entity e, int depth) {
        if (depth > 16) return 1000;
        int n = 0;
        for (Entity p : e.getPassengers()) n += 1 + riders(p, depth + 1);
        return n;
    }

    private final Map<String, long[]> counts = new ConcurrentHashMap<>();

    private String check(Entity e, EndGateway g) {
        int r = riders(e, 0);
        if (r > maxRiders) return "entity stack with " + r + " riders went into an end gateway (limit " + maxRiders + ")";
        Location l = g == null ? e.getLocation() : g.getLocation();
        String key = l.getWorld().getName() + "|" + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
        long sec = System.currentTimeMillis() / 1000L;
        // Atomic per key. A hit in the same second increments in place, and a new second restarts
        // at 1. With a limit of 10, the eleventh teleport in one second is refused.
        long[] c = counts.compute(key, (k, v) -> {
            if (v != null && v[0] == sec) { v[1]++; return v; }
            return new long[] { sec, 1 };
        });
        if (c[1] > perSecond) return c[1] + " teleports through one end gateway in a second (limit " + perSecond + ")";
        return null;
    }

    private void handle(Entity e, EndGateway g, Cancellable ev) {
        if (!enabled(e.getWorld())) return;
        String why = check(e, g);
        if (why == null) return;
        ev.setCancelled(true);
        Location at = g == null ? e.getLocation() : g.getLocation();
        // The player to blame is the entity itself or else its first direct passenger that is a
        // player.
        Player p = e instanceof Player player ? player : null;
        if (p == null)
            for (Entity x : e.getPassengers())
                if (x instanceof Player rider) { p = rider; break; }
        if (p != null) flagLimited(p, "gateway", at, why, "teleport refused");
        else if (cooldownOk("gw|" + at.getWorld().getName() + "|" + (at.getBlockX() >> 4) + ","
                + (at.getBlockZ() >> 4)))
            flag(detection().player("unknown", null).at(at)
                .details(why + " (" + e.getType().name().toLowerCase() + ")")
                .action("teleport refused").points(0));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntity(EntityTeleportEndGatewayEvent e) { handle(e.getEntity(), e.getGateway(), e); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayer(PlayerTeleportEndGatewayEvent e) { handle(e.getPlayer(), e.getGateway(), e); }

    @Override
    public void purge(long now) {
        long sec = now / 1000L;
        // Drops counters more than 5 seconds old, since they can no longer match the current
        // second.
        counts.values().removeIf(v -> sec - v[0] > 5);
    }
}
