package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

/**
 * Headless pistons: placing an extended piston, a piston head or a moving piston is refused, and
 * a piston retracting without its head (which deletes whatever block is in front) is stopped and,
 * with break-piston, broken.
 */
public final class HeadlessPistonCheck extends MediumCheck {

    private boolean breakPiston;

    public HeadlessPistonCheck(BotchedGuard plugin, MediumSystem system) {
        super(plugin, Setting.get("headless-pistons"), system);
    }

    @Override
    protected void load() {
        breakPiston = bool("break-piston", true);
    }

    /** The block's extended flag, or null where its block data has none. */
    private static Boolean extended(Block b) {
        Object bd = X.blockData(b);
        Object r = bd == null ? null : X.call(bd, "isExtended");
        return r instanceof Boolean ? (Boolean) r : null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Block b = e.getBlock();
        Material m = b.getType();
        boolean bad = m == M.PISTON_HEAD || m == M.MOVING_PISTON
                || M.PISTONS.contains(m) && Boolean.TRUE.equals(extended(b));
        if (!bad || !enabled(b.getWorld())) return;
        e.setCancelled(true);
        tell(e.getPlayer(), "medium.headless-piston");
        flagLimited(e.getPlayer(), "place", b.getLocation(), "placed a headless piston block ("
                + m.name().toLowerCase() + ") at " + b.getX() + " " + b.getY() + " " + b.getZ(), "placement refused");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRetract(BlockPistonRetractEvent e) {
        Block piston = e.getBlock();
        // A sticky piston is already a moving piston when its retract fires; only a plain piston
        // block still shows its own state here.
        if (!M.PISTONS.contains(piston.getType()) || !enabled(piston.getWorld())) return;
        Boolean ext = extended(piston);
        BlockFace f = X.facing(piston);
        if (ext == null || f == null) return;
        Material front = piston.getRelative(f).getType();
        String why;
        if (!ext) why = "retract of a piston that is not extended";
        else if (front != M.PISTON_HEAD && front != M.MOVING_PISTON)
            why = "extended piston without its head, facing " + front.name().toLowerCase();
        else return;
        e.setCancelled(true);
        if (breakPiston) {
            Material type = piston.getType();
            // Broken a couple of ticks later, once this event is done, unless the block changed.
            Sched.REGION.runDelayed(plugin, piston.getLocation(), t -> {
                if (piston.getType() == type) piston.breakNaturally();
            }, 2L);
        }
        flagMachine(piston.getLocation(), "retract", why + " at " + piston.getX() + " " + piston.getY() + " "
                + piston.getZ(), breakPiston ? "retract stopped, piston broken" : "retract stopped");
    }
}
