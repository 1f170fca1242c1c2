/*
 * When a player takes non-PvP damage, the blocks at feet and head are checked for a cobweb mark.
 * The first one owned by someone foreign() accepts cancels the damage. It is reported and, when
 * breakTrap is set, removed along with its mark.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.medium.MediumSystem;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;

/** Cancels non-PvP damage taken while stuck in a cobweb placed by someone else. */
public final class CobwebTrapCheck extends TrapCheck {

    public CobwebTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "cobweb-traps", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        // PvP damage is left alone even inside a foreign cobweb.
        if (!enabled(p.getWorld()) || pvp(e)) return;
        String t = Dmg.type(e);
        // Starvation, void and kill damage are left alone.
        if (t.equals("STARVE") || t.equals("OUT_OF_WORLD") || t.equals("GENERIC_KILL")) return;
        // Feet are checked before head. The first foreign web wins, so each hit is reported at
        // most once.
        for (Block b : new Block[]{feet(p), head(p)}) {
            TrapMarks.Owner o = marks.owner(b, TrapMarks.Family.COBWEB);
            if (!foreign(o, p)) continue;
            e.setCancelled(true);
            // The mark is cleared along with the block, so the air left behind is no longer
            // recorded as a cobweb.
            if (breakTrap) { b.setType(M.AIR); marks.clear(b); }
            stopped(p, o, b.getLocation(), "cobweb trap");
            return;
        }
    }
}
