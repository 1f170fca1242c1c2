/*
 * Holds back blocks that start falling in a chunk once either the chunk's falling-block population
 * or its recent start rate passes the configured limit. A cached per-chunk live count is filled
 * lazily by counting entities, raised by one for each allowed start, and overwritten with an exact
 * count whenever scan runs. Start attempts go through over, which also checks and sets the chunk
 * freeze. onSpawn only applies a looser cap using whatever count is already cached.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntitySpawnEvent;

/** Limits how many sand/gravel/anvil style blocks may fall at once in a chunk. */
public final class FallingBlockCheck extends LagCheck implements ChunkScan {

    private int maxLive;
    private int maxPerWindow;
    /**
     * Chunk to cached count of falling block entities; it is cleared on load and aged out by
     * purge.
     */
    private final CountCache live = new CountCache();

    public FallingBlockCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxLive = num("max-falling-per-chunk", 100);
        maxPerWindow = num("max-falls-per-window", 400);
        live.clear();
    }

    /** Check + record one “new falling block” attempt. Returns true if it must be held. */
    private boolean over(Location loc, long now) {
        World w = loc.getWorld();
        Chunk c = loc.getChunk();
        long ck = Keys.chunk(c.getX(), c.getZ());
        // A frozen chunk is refused before anything is counted, so attempts held during a freeze
        // do not add to the rate window.
        if (frozen(w, ck, now)) return true;

        int liveN = live.get(c, now, () -> {
            int n = 0;
            for (Entity x : c.getEntities()) {
                if (x instanceof FallingBlock) n++;
            }
            return n;
        });
        // Every attempt that gets this far is recorded in the window, including ones that end up
        // held.
        int n = chunkRate.hit(w, ck, now, windowMs, 1);
        // Either limit holds the block, but only the rate limit freezes the chunk. With the
        // defaults, 100 live falling blocks hold new starts without a freeze, while the 401st
        // start in one window also freezes the chunk.
        if (liveN >= maxLive || n > maxPerWindow) {
            if (n > maxPerWindow) {
                freeze(w, ck, loc.getBlockX(), loc.getBlockZ(), now, "falling block spam");
            }
            if (cooldownOk(w, ck, now)) {
                flagMachine(loc, liveN + " falling blocks in chunk (limit " + maxLive + "), "
                        + n + " started falling in " + (windowMs / 1000) + "s (limit " + maxPerWindow + ")",
                        "new falling blocks held in place"
                                + (n > maxPerWindow ? " for " + (freezeMs / 1000) + "s" : ""));
            }
            return true;
        }
        // Counting each allowed start keeps the cached value close to the real count until the
        // next scan, without recounting entities.
        live.bump(c, 1);
        return false;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStartFalling(EntityChangeBlockEvent e) {
        if (!(e.getEntity() instanceof FallingBlock) || !M.isAir(e.getTo())) {
            return;
        }
        Location loc = e.getBlock().getLocation();
        if (!enabled(loc.getWorld())) return;
        if (over(loc, System.currentTimeMillis())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent e) {
        if (!(e.getEntity() instanceof FallingBlock)) return;
        Location loc = e.getLocation();
        if (!enabled(loc.getWorld())) return;
        long now = System.currentTimeMillis();
        Chunk c = loc.getChunk();
        // The supplier returns 0, so a chunk with no cached count is never cancelled here. With
        // the default of 100, spawns are cancelled only when more than 200 are cached.
        int liveN = live.get(c, now, () -> 0);
        if (liveN > maxLive * 2) { // hard cap: only drop a falling block if this chunk is way over
            e.setCancelled(true);
        }
    }

    @Override
    public void scan(Chunk chunk, Entity[] entities, long now) {
        int n = 0;
        for (Entity e : entities) {
            if (e instanceof FallingBlock) n++;
        }
        // Replaces any cached value with an exact count from the entities passed in.
        live.set(chunk, n, now);
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        live.purge(now);
    }
}
