/*
 * Blocks piston moves that would hurt a player other than the piston's marked owner. On extend it
 * tests the spaces the head and each pushed block move into, and on retract it tests a thin slab
 * just above each pulled block, for grounded players only. Both handlers use victim, which scans
 * players within 16 blocks of the piston centre. On a hit they cancel the event and pass player,
 * owner and piston location to stopped.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Box;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

/** Catches pistons that extend into a player, or retract a floor away from under one. */
public final class PistonTrapCheck extends TrapCheck {

    public PistonTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "piston-traps", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onExtend(BlockPistonExtendEvent e) {
        Block piston = e.getBlock();
        if (!enabled(piston.getWorld())) return;
        // Only pistons marked as traps are checked; an unmarked piston returns here.
        TrapMarks.Owner o = marks.owner(piston, TrapMarks.Family.PISTON);
        if (o == null) return;

        BlockFace dir = e.getDirection();
        List<Box> boxes = new ArrayList<>();
        // The head moves into the block in front of the piston, so that space is tested even when
        // nothing is pushed.
        boxes.add(Box.of(piston.getRelative(dir)));
        // Each pushed block ends up one step further along dir, so its destination is tested, not
        // its current spot.
        for (Block b : e.getBlocks()) boxes.add(Box.of(b.getRelative(dir)));

        Player v = victim(piston, boxes, o, false);
        if (v == null) return;
        e.setCancelled(true);
        stopped(v, o, piston.getLocation(), "piston trap pushing into the player");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRetract(BlockPistonRetractEvent e) {
        Block piston = e.getBlock();
        // A retract that pulls no blocks cannot take a floor away, so it is skipped.
        if (!enabled(piston.getWorld()) || e.getBlocks().isEmpty()) return;
        TrapMarks.Owner o = marks.owner(piston, TrapMarks.Family.PISTON);
        if (o == null) return;

        // The space just above each pulled block, lowered a little, holds a player standing on it.
        List<Box> boxes = new ArrayList<>();
        for (Block b : e.getBlocks()) {
            boxes.add(Box.of(b.getRelative(0, 1, 0)).expand(0D, -0.02D, 0D).shift(0D, -0.05D, 0D));
        }
        // needGround is true here, so a player in the air above a pulled block is not treated as
        // standing on it.
        Player v = victim(piston, boxes, o, true);
        if (v == null) return;
        e.setCancelled(true);
        stopped(v, o, piston.getLocation(), "piston trap pulling the floor away");
    }

    /** A player one of these boxes touches, who is not protected from this trap. */
    private Player victim(Block piston, List<Box> boxes, TrapMarks.Owner o, boolean needGround) {
        // The +0.5 offsets move from the block corner to its centre before the 16-block search.
        for (Player p : X.nearbyPlayers(piston.getLocation().add(0.5, 0.5, 0.5), 16.0)) {
            // Skipped: players the owner may trap, spectators and, for retracts, anyone not on the
            // ground.
            if (!foreign(o, p) || p.getGameMode() == GameMode.SPECTATOR || needGround && !p.isOnGround()) continue;
            Box pb = Box.of(p);
            // The first player whose box overlaps any of the boxes is returned, and later players
            // are not checked.
            for (Box b : boxes) if (b.overlaps(pb)) return p;
        }
        return null;
    }
}
