/*
 * Detects piston-driven duplication by noting which chunks saw a piston move. One tick after a
 * matching item drop or TNT priming near such a chunk, it checks whether the source block still
 * exists. Piston events stamp the current tick on the 3×3 chunks around the piston in a shared
 * map. onItem acts only within 3 ticks of such a stamp; it schedules a check one tick later that
 * removes the drop and reports it if the block remains. For TNT, registerExtras listens for
 * priming; without that event it watches TNTPrimed spawns and runs a delayed chunk scan after
 * piston moves. Two factories build the TNT/carpet/rail and string variants, and purge forgets
 * stamps older than 200 ticks.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.lag.Keys;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;

/**
 * Piston-based duper family, one parameterized class: something pops off a
 * block near a recent piston move, and that same block is also still there
 * a tick later.
 *
 * Catches:    TNT duper, carpet duper, rail duper, string duper.
 */
public final class PistonDuperCheck extends DupeCheck {

    private final Predicate<Material> dropTypes; // materials this variant reacts to
    private final Predicate<Material> blockMatches; // what the source block can be
    /**
     * When true, the TNT priming paths are active. Of the two factories, only the TNT/carpet/rail
     * one sets it.
     */
    private final boolean watchTnt;
    /**
     * Label that is inserted into drop reports.
     */
    private final String what;

    /**
     * Last piston tick, keyed by world name plus chunk key.
     */
    private final Map<String, Long> pistonTick = new ConcurrentHashMap<>();

    public PistonDuperCheck(BotchedGuard plugin, Setting setting, String what, boolean watchTnt,
                            Predicate<Material> dropTypes, Predicate<Material> blockMatches) {
        super(plugin, setting);
        this.what = what;
        this.watchTnt = watchTnt;
        this.dropTypes = dropTypes;
        this.blockMatches = blockMatches;
    }

    /**
     * Carpets, rails and TNT match both as drops and as source blocks. sameKind then requires the
     * same material, so a dropped carpet counts only if a carpet block remains.
     */
    public static PistonDuperCheck tntCarpetRail(BotchedGuard plugin, Setting s) {
        return new PistonDuperCheck(plugin, s, "TNT/carpet/rail duper", true,
            m -> M.CARPETS.contains(m) || M.RAILS.contains(m) || m == M.TNT,
            m -> M.CARPETS.contains(m) || M.RAILS.contains(m) || m == M.TNT);
    }

    /**
     * Here the drop and the block differ: string items are checked against tripwire blocks, which
     * sameKind pairs up.
     */
    public static PistonDuperCheck string(BotchedGuard plugin, Setting s) {
        return new PistonDuperCheck(plugin, s, "string duper", false,
            m -> m == M.STRING,
            m -> m == M.TRIPWIRE);
    }

    @Override protected void load() { pistonTick.clear(); }

    private static String chunkKey(World w, int cx, int cz) {
        return w.getName() + '|' + Keys.chunk(cx, cz);
    }

    private void piston(Block b) {
        if (!enabled(b.getWorld())) return;
        long t = tick();
        // Shifting by 4 gives chunk coordinates. Marking all nine neighbours lets a drop just
        // across a chunk border still count; for example, a piston at x=15 lies in chunk 0 and
        // marks chunks -1 to 1.
        int cx = b.getX() >> 4, cz = b.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            pistonTick.put(chunkKey(b.getWorld(), cx + dx, cz + dz), t);
        // legacyTnt is set only when the prime listener could not be registered, so this scan runs
        // only in that fallback mode.
        if (legacyTnt && watchTnt) scanTnt(b.getWorld(), cx, cz, b.getLocation());
    }

    private final Set<String> tntScans = ConcurrentHashMap.newKeySet();
    /**
     * volatile so that the value set in registerExtras is visible to reads on any thread.
     */
    private volatile boolean legacyTnt;

    private void scanTnt(World w, int cx, int cz, Location at) {
        String k = chunkKey(w, cx, cz);
        // Only one scan per chunk is queued at a time. The key is released when the scan runs, so
        // a later piston move can queue another.
        if (!tntScans.add(k)) return;
        Sched.REGION.runDelayed(plugin, at, t -> {
            tntScans.remove(k);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                if (!w.isChunkLoaded(cx + dx, cz + dz)) continue;
                for (Entity en : w.getChunkAt(cx + dx, cz + dz).getEntities()) {
                    // Only TNT primed at most 3 ticks ago that sits in a TNT or moving-piston
                    // block is treated as possibly duplicated.
                    if (!(en instanceof TNTPrimed) || en.getTicksLived() > 3) continue;
                    Block under = en.getLocation().getBlock();
                    if (under.getType() == M.TNT || under.getType() == M.MOVING_PISTON) {
                        removeDupedTnt(under);
                    }
                }
            }
        }, 1L);
    }

    /** Removes freshly primed TNT around a TNT block that is still there. */
    private void removeDupedTnt(Block b) {
        // center is the block's bottom centre. The search box is centred half a block higher with
        // 1-block half-extents, so it covers the block and half a block beyond each face.
        Location center = b.getLocation().add(0.5, 0, 0.5);
        int removed = 0;
        for (Entity en : b.getWorld().getNearbyEntities(center.clone().add(0, 0.5, 0), 1, 1, 1)) {
            // Only TNT at most 4 ticks old is removed, so older lit TNT nearby is left alone.
            if (en instanceof TNTPrimed && en.getTicksLived() <= 4) {
                en.remove();
                removed++;
            }
        }
        // A report is made only when something was removed, and it is rate-limited per block
        // position.
        if (removed > 0 && cooldownOk("tnt|" + b.getX() + "," + b.getY() + "," + b.getZ()))
            flagMachine(center, "TNT block lit but is still there (TNT duper)",
                removed + " duped TNT removed");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExtend(BlockPistonExtendEvent e) { piston(e.getBlock()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRetract(BlockPistonRetractEvent e) { piston(e.getBlock()); }

    private boolean pistonRecently(Location l) {
        Long t = pistonTick.get(chunkKey(l.getWorld(), l.getBlockX() >> 4, l.getBlockZ() >> 4));
        // Recent means the chunk's stamp is at most 3 ticks old. A stamp at tick 500 lets drops at
        // ticks 500 to 503 qualify, while a drop at 504 does not.
        return t != null && tick() - t <= 3;
    }

    @Override
    public void registerExtras() {
        if (!watchTnt) return;
        // A true result means primes arrive with their block through the named event, so the
        // fallback below is skipped.
        boolean ok = X.listen(plugin, this, "org.bukkit.event.block.TNTPrimeEvent",
            EventPriority.MONITOR, true,
            ev -> primed(((BlockEvent) ev).getBlock()));
        if (ok) return;
        // No TNTPrimeEvent: watch TNTPrimed spawns instead and use the block under them.
        legacyTnt = true;
        Bukkit.getPluginManager().registerEvent(
            EntitySpawnEvent.class, this, EventPriority.MONITOR,
            (l, ev) -> {
                // The event is checked by type before casting, and only primed TNT goes on to
                // primed().
                if (!(ev instanceof EntitySpawnEvent)) return;
                Entity en = ((EntitySpawnEvent) ev).getEntity();
                if (en instanceof TNTPrimed) primed(en.getLocation().getBlock());
            }, plugin, true);
    }

    private void primed(Block b) {
        // Primes with no block, in disabled worlds, or in non-TNT variants are ignored.
        if (!watchTnt || b == null || !enabled(b.getWorld())) return;
        Location center = b.getLocation().add(0.5, 0, 0.5);
        // The real block is removed on the same tick. A tick later it isn't there.
        Sched.REGION.runDelayed(plugin, center, t -> {
            // If the block is no longer TNT or a moving piston, the priming was normal. Only a
            // surviving block leads to removing the fresh TNT.
            if (b.getType() != M.TNT && b.getType() != M.MOVING_PISTON) return;
            removeDupedTnt(b);
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItem(ItemSpawnEvent e) {
        Item item = e.getEntity();
        Material m = item.getItemStack().getType();
        // Drops of other materials return before any world or piston lookup.
        if (!dropTypes.test(m)) return;
        Location l = e.getLocation();
        if (!enabled(l.getWorld()) || !pistonRecently(l)) return;
        // src is the block at the drop's spawn point, captured now and read again one tick later.
        Block src = l.getBlock();

        // One tick later, check whether the block the drop came from is still there.
        Sched.REGION.runDelayed(plugin, l, t -> {
            // A drop that is no longer valid is left alone.
            if (!item.isValid()) return;
            Block still = null;
            if (blockMatches.test(src.getType()) && sameKind(src.getType(), m)) {
                still = src;
            } else {
                // the drop may spawn just above the block it came from
                Block below = src.getRelative(0, -1, 0);
                // The block below counts only if the spawn point is less than 1.3 above its base.
                // A drop at y=64.2 over a block at y=63 gives 1.2 and matches, while y=64.4 gives
                // 1.4 and does not.
                if (blockMatches.test(below.getType()) && sameKind(below.getType(), m)
                    && l.getY() - below.getY() < 1.3) still = below;
            }
            if (still == null) return; // normal piston behavior
            // The drop is removed every time a matching block remains; only the report is subject
            // to the cooldown per block.
            item.remove();
            if (cooldownOk("drop|" + still.getX() + "," + still.getY() + "," + still.getZ()))
                flagMachine(still.getLocation().add(0.5, 0.5, 0.5),
                    m.name().toLowerCase() + " dropped but the " + still.getType().name().toLowerCase()
                        + " is still there (" + what + ")",
                    "duped item removed");
        }, 1L);
    }

    /**
     * The same material matches, and so does a tripwire block for a string drop. A rail drop
     * against a carpet block does not match.
     */
    private static boolean sameKind(Material block, Material drop) {
        if (block == drop) return true;
        return block == M.TRIPWIRE && drop == M.STRING;
    }

    /**
     * Stamps older than 200 ticks are dropped. pistonRecently ignores anything older than 3 ticks
     * anyway, so this only keeps the map small.
     */
    @Override public void purge(long now) {
        long t = tick();
        pistonTick.values().removeIf(x -> t - x > 200);
    }
}
