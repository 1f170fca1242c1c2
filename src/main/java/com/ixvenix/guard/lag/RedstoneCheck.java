package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockRedstoneEvent;

/**
 * Flags redstone and observer machines producing too many state changes,
 * per block and per chunk. Blocks over the limit are broken or held off;
 * chunks over the limit have their redstone frozen.
 */
public final class RedstoneCheck extends LagCheck {

    /**
     * One instance is built for each kind. mine() divides the materials so no block is counted
     * twice.
     */
    public enum Kind {
        REDSTONE,
        OBSERVER
    }

    private final Kind kind;
    private int maxPerBlock;
    private int maxPerChunk;
    private boolean breakBlock;

    public RedstoneCheck(BotchedGuard plugin, Setting setting, LagSystem lag, Kind kind) {
        super(plugin, setting, lag);
        this.kind = kind;
    }

    @Override
    protected void load() {
        maxPerBlock = num("max-changes-per-block", kind == Kind.OBSERVER ? 60 : 80);
        maxPerChunk = num("max-changes-per-chunk", kind == Kind.OBSERVER ? 1500 : 4000);
        // Any action value other than "stop", in any case, means breaking, including unknown
        // values.
        breakBlock = !"stop".equalsIgnoreCase(str("action", "break"));
    }

    /** Whether the material is a trapdoor, door or fence gate. */
    static boolean isTrapdoorFamily(Material m) {
        return M.TRAPDOORS.contains(m)
                || M.DOORS.contains(m)
                || M.FENCE_GATES.contains(m);
    }

    /** Only claim events from the kind this instance was built for. */
    private boolean mine(Material m) {
        if (kind == Kind.OBSERVER) {
            return m == M.OBSERVER;
        }
        // Trapdoor-family blocks are left to the sculk/trapdoor check; pistons are skipped.
        return m != M.OBSERVER && !isTrapdoorFamily(m)
                && m != M.PISTON && m != M.STICKY_PISTON;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        if (!mine(b.getType())) {
            return;
        }
        World w = b.getWorld();
        if (!enabled(w)) {
            return;
        }
        long now = System.currentTimeMillis();
        int cx = b.getX() >> 4;
        int cz = b.getZ() >> 4;
        long ck = Keys.chunk(cx, cz);
        if (frozen(w, ck, now)) {
            // Inside a frozen chunk every change is cancelled by keeping the old current, and
            // nothing is counted.
            e.setNewCurrent(e.getOldCurrent());
            return;
        }
        long bk = Keys.block(b.getX(), b.getY(), b.getZ());
        // Only on/off edges (0 <-> non-0) count toward the per-block limit.
        boolean edge = (e.getOldCurrent() == 0) != (e.getNewCurrent() == 0);
        // A change that is not an on/off edge, such as 5 to 10, counts as 0 here and can never
        // trip the per-block limit. It still counts toward the chunk.
        int perBlock = edge ? blockRate.hit(w, bk, now, windowMs, 1) : 0;
        int perChunk = chunkRate.hit(w, ck, now, windowMs, 1);
        String what = kind == Kind.OBSERVER ? "observer"
                : b.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');

        // The per-block limit is checked first. Such an event still counted toward the chunk, but
        // on it the chunk limit is not checked.
        if (perBlock > maxPerBlock) {
            e.setNewCurrent(e.getOldCurrent());
            if (breakBlock) {
                // Break it on the region thread, only if the block is still the same type.
                final Material type = b.getType();
                Sched.REGION.run(plugin, b.getLocation(), t -> {
                    if (b.getType() == type) {
                        b.breakNaturally();
                    }
                });
            }
            // Cooldown is keyed by block here and by chunk below, so one noisy block does not
            // silence chunk alerts.
            if (cooldownOk(w, bk, now)) {
                flagMachine(b.getLocation(),
                        what + " switched " + perBlock + " times in " + (windowMs / 1000) + "s (limit " + maxPerBlock + ")",
                        breakBlock ? what + " broken and dropped as an item"
                                : what + " held off");
            }
            return;
        }
        if (perChunk > maxPerChunk) {
            e.setNewCurrent(e.getOldCurrent());
            freeze(w, ck, b.getX(), b.getZ(), now, (kind == Kind.OBSERVER ? "observers" : "redstone") + " over chunk limit");
            if (cooldownOk(w, ck, now)) {
                flagMachine(b.getLocation(),
                        perChunk + " " + (kind == Kind.OBSERVER ? "observer" : "redstone") + " changes in one chunk in "
                                + (windowMs / 1000) + "s (limit " + maxPerChunk + ")",
                        "redstone frozen in chunk " + cx + "," + cz + " for " + (freezeMs / 1000) + "s");
            }
        }
    }
}
