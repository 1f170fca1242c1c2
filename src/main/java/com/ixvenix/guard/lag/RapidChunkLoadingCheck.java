/*
 * Rate-limits how fast each player reaches new chunks, both by crossing chunk borders and by
 * causing new chunks to be generated, and slows offenders for a set time. onMove records each
 * player's current chunk and counts chunk steps in a fixed window per player; onChunk charges each
 * newly generated chunk to the nearest recorded player. Going over either limit sets a slow-until
 * time that onMove enforces by undoing every later border crossing. All per-player maps are keyed
 * by UUID and cleared on quit.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.util.Vector;

/**
 * Detects players generating terrain or crossing chunk borders too fast.
 */
public final class RapidChunkLoadingCheck extends LagCheck {

    /**
     * Last chunk each player moved into; onChunk scans these to decide which player a newly
     * generated chunk is charged to.
     */
    private record Pos(UUID world, int cx, int cz) { }

    private int maxCrossed;
    private int maxNew;
    private long slowMs;

    private final Map<UUID, Pos> positions = new ConcurrentHashMap<>();
    /**
     * Each array holds {window start ms, count}: crossed counts chunk steps from onMove, and
     * generated counts chunks charged in onChunk.
     */
    private final Map<UUID, long[]> crossed = new ConcurrentHashMap<>();
    private final Map<UUID, long[]> generated = new ConcurrentHashMap<>();
    /**
     * Epoch millis until which every chunk-crossing move of that player is undone.
     */
    private final Map<UUID, Long> slowUntil = new ConcurrentHashMap<>();

    public RapidChunkLoadingCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxCrossed = num("max-chunks-crossed", 45);
        maxNew = num("max-new-chunks", 900);
        // A setting below 1 is raised to 1, so 0 still gives 1000 ms.
        slowMs = Math.max(1, num("slow-seconds", 10)) * 1000L;
        // Reload resets windows and slowdowns but keeps recorded positions.
        crossed.clear();
        generated.clear();
        slowUntil.clear();
    }

    /**
     * Fixed window: if at least window ms have passed since the stored start, the count restarts
     * at now; e.g. window 5000, start 1000, now 6000 resets, then adds add and returns the new
     * total.
     */
    private static int bump(Map<UUID, long[]> map, UUID id, long now, long window, int add) {
        long[] w = map.computeIfAbsent(id, k -> new long[2]);
        synchronized (w) {
            if (now - w[0] >= window) {
                w[0] = now;
                w[1] = 0;
            }
            w[1] += add;
            return (int) w[1];
        }
    }

    private boolean exempt(Player p) {
        return p.hasPermission("botchedguard.bypass.rapid-chunk-loading")
                || p.hasPermission("botchedguard.bypass.*");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Location from = e.getFrom();
        Location to = e.getTo();
        int fcx = from.getBlockX() >> 4;
        int fcz = from.getBlockZ() >> 4;
        int tcx = to.getBlockX() >> 4;
        int tcz = to.getBlockZ() >> 4;
        // Moves within one chunk of the same world are ignored. Shifting right by 4 floors, so
        // block -1 falls in chunk -1.
        if (fcx == tcx && fcz == tcz && from.getWorld() == to.getWorld()) {
            return;
        }
        Player p = e.getPlayer();
        // Recorded before the enabled and bypass tests, so exempt players are still charged for
        // chunks in onChunk.
        positions.put(p.getUniqueId(), new Pos(to.getWorld().getUID(), tcx, tcz));
        World w = to.getWorld();
        if (!enabled(w) || exempt(p)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long slow = slowUntil.get(p.getUniqueId());
        // While slowed, crossings are undone before counting, so blocked moves do not add to the
        // window.
        if (slow != null && now < slow) {
            stop(p, e);
            return;
        }
        // A move adds the larger axis gap in chunks: from (0,0) to (3,-1) adds 3, so long jumps
        // count for their full distance.
        int n = bump(crossed, p.getUniqueId(), now, windowMs,
                Math.max(Math.abs(tcx - fcx), Math.abs(tcz - fcz)));
        if (n > maxCrossed) {
            slowUntil.put(p.getUniqueId(), now + slowMs);
            stop(p, e);
            // The cooldown, keyed on the UUID's high 64 bits, only limits the message and flag;
            // the slowdown and undo happen on every crossing over the limit.
            if (cooldownOk(w, p.getUniqueId().getMostSignificantBits(), now)) {
                plugin.messages().send(p, "lag.slow-down");
                flagPlayer(p, to,
                        "crossed " + n + " chunks in " + (windowMs / 1000) + "s (limit " + maxCrossed + ")"
                                + (X.gliding(p) ? " while gliding" : "")
                                + (p.getVehicle() != null ? " in a " + p.getVehicle().getType().name().toLowerCase() : ""),
                        "moved back and slowed for " + (slowMs / 1000) + "s");
            }
        }
    }

    private static void stop(Player p, PlayerMoveEvent e) {
        // Undo the crossing outright rather than letting the move through at all.
        // Also drop the player's and vehicle's velocity so they cannot keep flying on.
        e.setTo(e.getFrom());
        // Vertical speed survives only when downward, so the player keeps falling but cannot rise.
        p.setVelocity(new Vector(0, Math.min(0, p.getVelocity().getY()), 0));
        Entity v = p.getVehicle();
        if (v != null) {
            v.setVelocity(new Vector(0, 0, 0));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunk(ChunkLoadEvent e) {
        if (!e.isNewChunk()) {
            return;
        }
        World w = e.getWorld();
        if (!enabled(w)) {
            return;
        }
        Chunk c = e.getChunk();
        // Charge the nearest tracked player in that world, within 32 chunks.
        UUID best = null;
        int bd = Integer.MAX_VALUE;
        for (Map.Entry<UUID, Pos> en : positions.entrySet()) {
            Pos ps = en.getValue();
            if (!ps.world().equals(w.getUID())) {
                continue;
            }
            // Distance is the larger axis gap in chunks; on a tie the first entry seen is kept.
            int d = Math.max(Math.abs(ps.cx() - c.getX()), Math.abs(ps.cz() - c.getZ()));
            if (d < bd) {
                bd = d;
                best = en.getKey();
            }
        }
        // No recorded player in this world, or the nearest more than 32 chunks away, leaves the
        // chunk uncharged.
        if (best == null || bd > 32) {
            return;
        }
        long now = System.currentTimeMillis();
        int n = bump(generated, best, now, windowMs, 1);
        // Equality fires once per window, on the first chunk past the limit. Only slowUntil is set
        // here; onMove enforces it on the next crossing.
        if (n == maxNew + 1) {
            Player p = plugin.getServer().getPlayer(best);
            if (p == null || exempt(p)) {
                return;
            }
            slowUntil.put(best, now + slowMs);
            // The message and flag go through the player's scheduler rather than running inside
            // the chunk event.
            Sched.of(p).run(plugin, t -> {
                plugin.messages().send(p, "lag.slow-down");
                flagPlayer(p, p.getLocation(),
                        "generated " + n + " new chunks in " + (windowMs / 1000) + "s (limit " + maxNew + ")",
                        "slowed for " + (slowMs / 1000) + "s");
            }, null);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // All four maps are dropped so a returning player starts fresh.
        positions.remove(id);
        crossed.remove(id);
        generated.remove(id);
        slowUntil.remove(id);
    }
}
