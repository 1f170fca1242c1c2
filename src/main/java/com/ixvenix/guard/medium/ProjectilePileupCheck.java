/*
 * Limits projectile build-up per chunk in two ways at launch, and trims stuck arrows after hits.
 * Each launch first checks the chunk's live projectile count from live(), which rescans the chunk
 * at most once per second and otherwise bumps a cached count. Launches with no shooter or a block
 * source are then rate-limited per chunk through the launches window. Separately, onHit counts
 * stuck arrows in the chunk and removes the oldest once the cap is reached. purge drops stale
 * window and cache entries.
 */
package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.lag.Keys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.projectiles.BlockProjectileSource;

/**
 * Caps projectiles per chunk so one machine can't pile up arrows/magic/eggs etc.
 */
public final class ProjectilePileupCheck extends MediumCheck {

    /**
     * Caps read in load(); each launch cap blocks only when a count goes strictly above it, but
     * the stuck cap acts once the count reaches it.
     */
    private int maxLaunches, maxLive, maxStuck;
    private long windowMs;
    private final Window launches = new Window();
    /**
     * Keys are "worldUID:chunkX:chunkZ"; an entry is reused for 1000 ms after its scan and then
     * replaced by a fresh scan.
     */
    private final Map<String, long[]> liveCache = new ConcurrentHashMap<>(); // key -> [time, count]

    public ProjectilePileupCheck(BotchedGuard plugin, MediumSystem sys) {
        super(plugin, Setting.get("projectile-pileups"), sys);
    }

    @Override protected void load() {
        maxLaunches = num("max-machine-launches-per-chunk", 200);
        windowMs = num("window-seconds", 5) * 1000L;
        maxLive = num("max-projectiles-per-chunk", 300);
        maxStuck = num("max-stuck-arrows-per-chunk", 150);
    }

    private int live(Chunk c) {
        String k = c.getWorld().getUID() + ":" + c.getX() + ":" + c.getZ();
        long now = System.currentTimeMillis();
        long[] v = liveCache.get(k);
        // Within a second of the last scan the chunk is not rescanned; each launch is assumed to
        // add one projectile, so a scan of 290 followed by three quick launches returns 291, 292,
        // 293.
        if (v != null && now - v[0] < 1000) { v[1]++; return (int) v[1]; }
        int n = 0;
        // Counts every Projectile in the chunk, whatever its kind or shooter.
        for (Entity e : c.getEntities()) if (e instanceof Projectile) n++;
        liveCache.put(k, new long[]{now, n});
        return n;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent e) {
        Projectile pr = e.getEntity();
        if (isTrident(pr) || !enabled(pr.getWorld())) return;
        Location loc = pr.getLocation();
        int alive = live(loc.getChunk());
        // Strictly above the cap: with the default 300, the check blocks once live() returns 301.
        if (alive > maxLive) { e.setCancelled(true);
            Object shooter = X.call(pr, "getShooter");
            if (shooter instanceof Player) { Player p = (Player) shooter; tell(p, "medium.projectiles");
                flagLimited(p, "live", loc, "chunk already has " + alive + " projectiles (limit " + maxLive + ")", "launch blocked", 0);
            } else flagMachine(loc, "live", "chunk already has " + alive + " projectiles (limit " + maxLive + ")", "launch blocked");
            return; }
        // Only shooterless launches and launches from a block source reach the per-chunk launch
        // window; player-fired projectiles are limited only by the live cap above.
        if (X.call(pr, "getShooter") instanceof BlockProjectileSource || X.call(pr, "getShooter") == null) {
            // Shifting right by 4 turns block coordinates into chunk coordinates, e.g. block x =
            // -17 gives chunk -2.
            long key = Keys.chunk(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
            // The window key combines the world UID with the packed chunk key, so chunks with
            // equal coordinates in different worlds are counted apart.
            int n = launches.hit(loc.getWorld().getUID() + ":" + key, System.currentTimeMillis(), windowMs);
            if (n > maxLaunches) { e.setCancelled(true);
                flagMachine(loc, "launch", n + " projectiles fired by machines in one chunk in " + (windowMs / 1000) + "s (limit " + maxLaunches + ")", "launch blocked"); }
        }
    }

    private static boolean isTrident(Entity e) { return e.getType().name().equals("TRIDENT"); }

    /** Stuck-in-a-block test that uses isInBlock() when available, with a fallback. */
    private static boolean stuckIn(Entity a) {
        Object r = X.call(a, "isInBlock");
        if (r instanceof Boolean) return (Boolean) r;
        // Fallback when the result is not a Boolean: an arrow counts as stuck if it is on the
        // ground or its squared speed is below 1.0E-4 (speed under 0.01).
        return a.isOnGround() || a.getVelocity().lengthSquared() < 1.0E-4;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHit(ProjectileHitEvent e) {
        // Runs at MONITOR and without ignoreCancelled, so it still runs after other handlers,
        // including when they have cancelled the hit.
        if (!(e.getEntity() instanceof Arrow) || isTrident(e.getEntity()) || !enabled(e.getEntity().getWorld())) return;
        Chunk c = e.getEntity().getLocation().getChunk();
        List<Entity> stuck = new ArrayList<>();
        for (Entity en : c.getEntities())
            if (en instanceof Arrow && !isTrident(en) && stuckIn(en)) stuck.add(en);
        // Trimming starts once the count equals maxStuck.
        if (stuck.size() < maxStuck) return;
        // Sorting by ticks lived in descending order puts the oldest arrows first, so those are
        // removed.
        stuck.sort(Comparator.comparingInt(Entity::getTicksLived).reversed());
        // Trims down to 80% of the cap: with maxStuck 150 the target is 120, so 160 stuck arrows
        // means removing 40.
        int remove = stuck.size() - (int) (maxStuck * 0.8);
        for (int i = 0; i < remove && i < stuck.size(); i++) stuck.get(i).remove();
        // The reported count is the size before removal, since the list itself is not shrunk.
        flagMachine(e.getEntity().getLocation(), "stuck", stuck.size() + " stuck arrows in one chunk (limit " + maxStuck + "), removed the " + remove + " oldest", "arrows cleared");
    }

    /**
     * Launch history is kept for 60 s. Cache entries older than 5 s are dropped; they would have
     * been rescanned after 1 s anyway.
     */
    @Override public void purge(long now) { launches.purge(now, 60_000); liveCache.values().removeIf(v -> now - v[0] > 5000); }
}
