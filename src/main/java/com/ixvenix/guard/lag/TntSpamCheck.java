/*
 * Limits lit TNT per chunk in two ways: a cap on how many are alive at once, and a cap on how many
 * are lit within the rate window, with the chunk frozen when the rate cap is passed. onSpawn
 * enforces both on each TNT spawn event, using a cached live count that scan overwrites with exact
 * recounts and purge ages out. If no TNT spawn event has ever reached onSpawn, a repeating sweep
 * instead removes excess lit TNT from every world the server lists.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntitySpawnEvent;

public final class TntSpamCheck extends LagCheck implements ChunkScan {

    private int maxLive;
    private int maxPerWindow;
    private final CountCache live = new CountCache();
    /**
     * Set on the first TNT spawn event and never cleared, so once onSpawn has run, sweep returns
     * at once every time.
     */
    private volatile boolean spawnEventSeen;

    public TntSpamCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxLive = num("max-lit-per-chunk", 80);
        maxPerWindow = num("max-lit-per-window", 250);
        live.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent e) {
        if (!(e.getEntity() instanceof TNTPrimed tnt)) return;
        spawnEventSeen = true;
        Location loc = e.getLocation();
        World w = loc.getWorld();
        if (!enabled(w)) return;
        long now = System.currentTimeMillis();
        Chunk c = loc.getChunk();
        long ck = Keys.chunk(c.getX(), c.getZ());
        // A chunk that is already frozen refuses every new lit TNT without adding it to the rate
        // window or the live count.
        if (frozen(w, ck, now)) {
            e.setCancelled(true);
            return;
        }
        // The supplier counts lit TNT among the chunk's entities and is used only when the cache
        // calls it for a value.
        int liveN = live.get(c, now, () -> {
            int count = 0;
            for (Entity x : c.getEntities()) {
                if (x instanceof TNTPrimed) count++;
            }
            return count;
        });
        // The rate is raised before the limits are checked, so refused spawns still count toward
        // the window; with the default 250, the 251st TNT in one window is refused and freezes the
        // chunk.
        int n = chunkRate.hit(w, ck, now, windowMs, 1);
        // Using >= refuses the spawn that would pass the cap; with the default 80, TNT number 81
        // is blocked while 80 are alive.
        if (liveN >= maxLive || n > maxPerWindow) {
            e.setCancelled(true);
            if (n > maxPerWindow) freeze(w, ck, loc.getBlockX(), loc.getBlockZ(), now, "TNT spam");
            // Reports at most once per cooldown per chunk, naming the igniting player when the TNT
            // has one and reporting the location as a machine otherwise.
            if (cooldownOk(w, ck, now)) {
                String details = liveN + " lit TNT in chunk (limit " + maxLive + "), "
                        + n + " lit in " + (windowMs / 1000L) + "s (limit " + maxPerWindow + ")";
                String action = n > maxPerWindow ? "TNT blocked in chunk for " + (freezeMs / 1000L) + "s" : "extra TNT blocked";
                if (tnt.getSource() instanceof Player p) flagPlayer(p, loc, details, action);
                else flagMachine(loc, details, action);
            }
            return;
        }
        // Only accepted TNT is added to the cached live count, and nothing here lowers it when TNT
        // explodes; scan replaces it with a recount.
        live.bump(c, 1);
    }

    // Polling fallback for when no spawn event has been seen for lit TNT: trims lit TNT per chunk,
    // removing newly seen TNT first.
    private Set<UUID> seen = new HashSet<>();

    @Override
    public void registerExtras() {
        // Runs sweep every 10 ticks, after a first delay of 40 ticks, on the Bukkit scheduler.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::sweep, 40L, 10L);
    }

    private void sweep() {
        if (spawnEventSeen) return; // spawn events are handled by onSpawn; the sweep is only a fallback
        long now = System.currentTimeMillis();
        Set<UUID> next = new HashSet<>();
        for (World w : plugin.getServer().getWorlds()) {
            Collection<TNTPrimed> all = w.getEntitiesByClass(TNTPrimed.class);
            if (all.isEmpty() || !enabled(w)) {
                // TNT in skipped worlds is still recorded as seen, so it is not treated as fresh
                // if that world is checked later.
                for (TNTPrimed t : all) next.add(t.getUniqueId());
                continue;
            }
            Map<Long, List<TNTPrimed>> by = new HashMap<>();
            for (TNTPrimed t : all) {
                Location l = t.getLocation();
                by.computeIfAbsent(Keys.chunk(l.getBlockX() >> 4, l.getBlockZ() >> 4), key -> new ArrayList<>()).add(t);
            }
            for (Map.Entry<Long, List<TNTPrimed>> e : by.entrySet()) {
                long ck = e.getKey();
                List<TNTPrimed> list = e.getValue();
                List<TNTPrimed> fresh = new ArrayList<>();
                for (TNTPrimed t : list) if (!seen.contains(t.getUniqueId())) fresh.add(t);
                // Only TNT that is new since the last sweep is added to the chunk's rate window,
                // and the added count is 0 when none is new.
                int n = fresh.isEmpty() ? chunkRate.hit(w, ck, now, windowMs, 0) : chunkRate.hit(w, ck, now, windowMs, fresh.size());
                boolean frozenNow = frozen(w, ck, now);
                int remove = 0;
                // In a frozen chunk all fresh TNT is removed; otherwise only the excess above
                // maxLive is removed, so 85 lit TNT with the default 80 gives 5.
                if (frozenNow) remove = fresh.size();
                else if (list.size() > maxLive) remove = Math.min(list.size() - maxLive, list.size());
                // Passing the rate cap freezes the chunk and raises the removal to at least all
                // fresh TNT.
                if (n > maxPerWindow && !frozenNow) {
                    Location l = list.get(0).getLocation();
                    freeze(w, ck, l.getBlockX(), l.getBlockZ(), now, "TNT spam");
                    remove = Math.max(remove, fresh.size());
                }
                int removed = 0;
                // Fresh TNT is removed first, then older TNT in list order; with 85 lit, 3 fresh
                // and 5 to remove, the 3 fresh go and then 2 older ones.
                List<TNTPrimed> order = new ArrayList<>(fresh);
                for (TNTPrimed t : list) if (!fresh.contains(t)) order.add(t);
                for (TNTPrimed t : order) {
                    if (removed >= remove) break;
                    t.remove();
                    removed++;
                }
                // Only TNT that was not removed is carried into the next seen set.
                for (TNTPrimed t : list) if (!t.isDead()) next.add(t.getUniqueId());
                // Chunks that were already frozen are not reported here, so their repeated
                // trimming stays silent; the report uses the first TNT's location and source.
                if (removed > 0 && !frozenNow && cooldownOk(w, ck, now)) {
                    Location l = list.get(0).getLocation();
                    String details = list.size() + " lit TNT in chunk (limit " + maxLive + "), "
                            + n + " lit in " + (windowMs / 1000L) + "s (limit " + maxPerWindow + ")";
                    String action = removed + " extra lit TNT removed" + (n > maxPerWindow ? ", TNT blocked in chunk for " + (freezeMs / 1000L) + "s" : "");
                    if (list.get(0).getSource() instanceof Player p) flagPlayer(p, l, details, action);
                    else flagMachine(l, details, action);
                }
            }
        }
        seen = next;
    }

    @Override
    public void scan(Chunk chunk, Entity[] entities, long now) {
        int n = 0;
        for (Entity e : entities) {
            if (e instanceof TNTPrimed) n++;
        }
        // Replaces the cached live count with an exact recount, since onSpawn only ever adds to
        // it.
        live.set(chunk, n, now);
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        live.purge(now);
    }
}
