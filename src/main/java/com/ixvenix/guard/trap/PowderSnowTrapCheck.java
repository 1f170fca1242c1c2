/*
 * Cancels freeze damage to a player when the block at their feet or eyes carries a powder snow
 * trap mark from someone else. It also zeroes their freeze ticks and, with break-trap on, removes
 * the block and its mark before reporting through stopped.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;

/** Cancels freeze damage from powder snow marked as a trap. */
public final class PowderSnowTrapCheck extends TrapCheck {

    public PowderSnowTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "powder-snow-traps", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        Entity entity = e.getEntity();
        if (!(entity instanceof Player)) return;
        Player p = (Player) entity;
        // The damage type is compared as a string, so every cause other than FREEZE returns here.
        if (!Dmg.type(e).equals("FREEZE")) return;
        if (!enabled(p.getWorld())) return;

        // Feet is checked before head, and the loop returns on the first foreign mark, so one
        // damage event reports at most one block.
        for (Block b : new Block[] {feet(p), head(p)}) {
            TrapMarks.Owner o = marks.owner(b, TrapMarks.Family.POWDER_SNOW);
            // foreign is false for a null owner, so unmarked blocks fall through here too.
            if (!foreign(o, p)) continue;
            e.setCancelled(true);
            // setFreezeTicks is reached through X.call and resets the player's freeze counter to
            // zero.
            X.call(p, "setFreezeTicks", new Class[] {int.class}, 0);
            if (breakTrap) {
                b.setType(M.AIR);
                marks.clear(b);
            }
            stopped(p, o, b.getLocation(), "powder snow trap");
            return;
        }
    }
}
