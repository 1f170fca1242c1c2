/*
 * Rate-limits fluid activity per chunk for one fluid, picked by the lava flag, so water and lava
 * each get their own instance. Three separate counters run: flow spread uses the inherited
 * chunkRate, dispenser bucket use uses dispenseRate, and, for lava only, cobblestone, stone,
 * obsidian and basalt formation uses formRate. Going over any limit cancels the event and freezes
 * the chunk key. onFlow and onDispense then refuse all activity while the freeze lasts, but onForm
 * keeps counting without checking the freeze. Flags are throttled per chunk by cooldownOk.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;

/** One class for both fluids: water or lava, chosen by the constructor flag. */
public final class FluidCheck extends LagCheck {

    /**
     * True for lava, false for water; it is fixed at construction and selects the defaults, the
     * matched materials and the message text.
     */
    private final boolean lava;

    private int maxFlow;
    private int maxDispense;
    private int maxForm;

    private final RateTracker dispenseRate = new RateTracker();
    private final RateTracker formRate = new RateTracker();

    public FluidCheck(BotchedGuard plugin, Setting setting, LagSystem lag, boolean lava) {
        super(plugin, setting, lag);
        this.lava = lava;
    }

    @Override
    protected void load() {
        maxFlow = num("max-flow-per-chunk", lava ? 1500 : 2500);
        maxDispense = num("max-dispenser-pours-per-chunk", 40);
        // Water gets no formation limit; onForm also returns early for water, so this value is
        // never compared.
        maxForm = lava ? num("max-blocks-formed-per-chunk", 400) : Integer.MAX_VALUE;
        dispenseRate.clear();
        formRate.clear();
    }

    private boolean mine(Material m) {
        // Water also claims bubble columns as its own.
        return lava ? M.LAVAS.contains(m) : (M.WATERS.contains(m) || m == M.BUBBLE_COLUMN);
    }

    private String fluid() {
        return lava ? "lava" : "water";
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent e) {
        Block from = e.getBlock();
        Material m = from.getType();
        // For water, a waterlogged source block counts as water, so flow out of waterlogged blocks
        // is limited along with plain water.
        boolean mine = mine(m) || (!lava && X.waterlogged(from));
        if (!mine) return;
        World w = from.getWorld();
        if (!enabled(w)) return;

        // The arithmetic shift divides by 16 and rounds down, which gives the chunk coordinate
        // even for negatives: x=-1 gives -1, x=-17 gives -2, and x=31 gives 1.
        int cx = from.getX() >> 4;
        int cz = from.getZ() >> 4;
        long key = Keys.chunk(cx, cz);
        long now = System.currentTimeMillis();
        if (frozen(w, key, now)) { // chunk is frozen: hold the fluid
            e.setCancelled(true);
            return;
        }
        int n = chunkRate.hit(w, key, now, windowMs, 1);
        // With the water default of 2500, the 2501st spread in a window cancels the flow and
        // freezes the chunk; below that the event passes untouched.
        if (n <= maxFlow) return;

        e.setCancelled(true);
        freeze(w, key, from.getX(), from.getZ(), now, fluid() + " flow over limit");
        if (cooldownOk(w, key, now)) {
            flagMachine(from.getLocation(),
                    fluid() + " spread " + n + " times in one chunk in " + (windowMs / 1000) + "s (limit " + maxFlow + ")",
                    fluid() + " flow frozen in chunk " + cx + "," + cz + " for " + (freezeMs / 1000) + "s");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDispense(BlockDispenseEvent e) {
        Material item = e.getItem().getType();
        boolean pour = lava ? item == M.LAVA_BUCKET : item == M.WATER_BUCKET;
        // An empty bucket is a pickup. Each instance claims it only when its own fluid is in
        // front, so any one pickup is counted by at most one of the two instances.
        boolean pickup = item == M.BUCKET;
        if (!pour && !pickup) return;

        Block b = e.getBlock();
        World w = b.getWorld();
        if (!enabled(w)) return;
        long key = Keys.chunk(b.getX() >> 4, b.getZ() >> 4);
        long now = System.currentTimeMillis();

        if (pickup) { // only count picking up fluid that is actually in front of the dispenser
            BlockFace bf = X.facing(b);
            // With no readable facing the target block can't be checked, so the dispense is left
            // alone.
            if (bf == null) return;
            Block front = b.getRelative(bf);
            if (!mine(front.getType())) return;
        }

        if (frozen(w, key, now)) { // chunk fluids frozen: dispensers can't pour either
            e.setCancelled(true);
            return;
        }
        // Pours and pickups share this counter, which is separate from flow. Going over it still
        // freezes the same chunk key that onFlow checks.
        int n = dispenseRate.hit(w, key, now, windowMs, 1);
        if (n <= maxDispense) return;

        e.setCancelled(true);
        freeze(w, key, b.getX(), b.getZ(), now, "dispenser " + fluid() + " spam");
        if (cooldownOk(w, key, now)) {
            flagMachine(b.getLocation(),
                    "dispensers used " + fluid() + " buckets " + n + " times in " + (windowMs / 1000) + "s (limit " + maxDispense + ")",
                    "dispensers blocked and " + fluid() + " frozen for " + (freezeMs / 1000) + "s");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onForm(BlockFormEvent e) {
        if (!lava) return;
        Material m = e.getNewState().getType();
        // Only these results of lava meeting water are counted; other formed blocks pass
        // untouched.
        if (m != M.COBBLESTONE && m != M.STONE && m != M.OBSIDIAN && m != M.BASALT) return;
        Block b = e.getBlock();
        World w = b.getWorld();
        if (!enabled(w)) return;
        long key = Keys.chunk(b.getX() >> 4, b.getZ() >> 4);
        long now = System.currentTimeMillis();
        int n = formRate.hit(w, key, now, windowMs, 1);
        if (n <= maxForm) return;

        e.setCancelled(true);
        freeze(w, key, b.getX(), b.getZ(), now, "lava cast forming too many blocks");
        if (cooldownOk(w, key, now)) {
            flagMachine(b.getLocation(),
                    n + " cobble/stone/obsidian blocks formed in one chunk in " + (windowMs / 1000) + "s (limit " + maxForm + ")",
                    "lava frozen in chunk for " + (freezeMs / 1000) + "s");
        }
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        // These two counters keep entries for a fixed 60 s, while the inherited counters keep
        // max(3 windows, 60 s), for example 90 s with a 30 s window.
        dispenseRate.purge(now, 60_000L);
        formRate.purge(now, 60_000L);
    }
}
