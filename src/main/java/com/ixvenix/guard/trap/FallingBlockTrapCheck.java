package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Box;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Gravity blocks dropped by someone else onto a player: the landing is stopped
 * if it would fill the space the player stands in, and suffocation inside such
 * a block is cancelled.
 */
public final class FallingBlockTrapCheck extends TrapCheck {

    public FallingBlockTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "falling-block-traps", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLand(EntityChangeBlockEvent e) {
        if (!(e.getEntity() instanceof FallingBlock)) return;
        FallingBlock fb = (FallingBlock) e.getEntity();
        // A change to air means the block is lifting off, not landing. Only gravity blocks are
        // checked.
        if (M.isAir(e.getTo()) || TrapMarks.family(e.getTo()) != TrapMarks.Family.GRAVITY
                || !enabled(fb.getWorld())) return;
        // Only falling blocks with a known owner count.
        TrapMarks.Owner o = marks.entityOwner(fb);
        if (o == null) return;
        Block b = e.getBlock();
        // Shrunk by 0.05 on each side so a player just touching a face of the landing spot does
        // not count.
        Box gap = Box.of(b).expand(-0.05);
        // Players within 2 blocks of the block centre are tested.
        for (Player p : X.nearbyPlayers(b.getLocation().add(0.5, 0.5, 0.5), 2.0)) {
            if (!Box.of(p).overlaps(gap) || !foreign(o, p)) continue;
            e.setCancelled(true);
            // The falling block is removed either way; breakTrap only decides whether an item
            // drops.
            fb.remove();
            if (breakTrap)
                b.getWorld().dropItemNaturally(b.getLocation().add(.5, .5, .5), new ItemStack(e.getTo()));
            // The first overlapping player with a foreign owner is reported; the rest are skipped.
            stopped(p, o, b.getLocation(), "falling " + e.getTo().name().toLowerCase().replace('_', ' ') + " suffocation trap");
            return;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (!Dmg.type(e).equals("IN_WALL") || !enabled(p.getWorld())) return;
        // Suffocating inside a gravity block of your own is left alone.
        Block h = head(p);
        // Only the block at head height is checked for an owner.
        TrapMarks.Owner o = marks.owner(h, TrapMarks.Family.GRAVITY);
        if (!foreign(o, p)) return;
        e.setCancelled(true);
        if (breakTrap) h.breakNaturally();
        stopped(p, o, h.getLocation(), "suffocation trap");
    }
}
