package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockRedstoneEvent;

/**
 * Hidden trapdoor drop pits: a marked trapdoor powered open under someone else is held shut, as a
 * piston trap is held; breaking it would drop the player into the pit, so it is left in place.
 */
public final class TrapdoorPitfallCheck extends TrapCheck {

    public TrapdoorPitfallCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "trapdoor-pitfalls", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPower(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        // Only the rising edge opens a closed trapdoor.
        if (e.getOldCurrent() > 0 || e.getNewCurrent() <= 0) return;
        if (!M.TRAPDOORS.contains(b.getType()) || !enabled(b.getWorld())) return;
        TrapMarks.Owner o = marks.owner(b, TrapMarks.Family.TRAPDOOR);
        if (o == null) return;
        // Players within 1.5 blocks of the top face's centre stand on it.
        for (Player p : X.nearbyPlayers(b.getLocation().add(0.5, 1, 0.5), 1.5)) {
            if (!foreign(o, p)) continue;
            // The event cannot be cancelled; keeping the old current keeps the trapdoor shut.
            e.setNewCurrent(e.getOldCurrent());
            stopped(p, o, b.getLocation(), "trapdoor pitfall");
            return;
        }
    }
}
