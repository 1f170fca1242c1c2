/*
 * Handles two damage names for players. For FALLING_STALACTITE, the owner of the falling block
 * entity is looked up. For STALAGMITE, the foot block and the block below it are checked for a
 * dripstone mark. When foreign() accepts the owner, the damage is cancelled and stopped() reports
 * it. breakTrap removes the entity or breaks the block.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.medium.MediumSystem;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;

/** Pointed dripstone traps: a falling stalactite, or a stalagmite pit. */
public final class DripstoneTrapCheck extends TrapCheck {

    public DripstoneTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "pointed-dripstone-traps", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (!enabled(p.getWorld())) return;
        String t = Dmg.type(e);

        if (t.equals("FALLING_STALACTITE")) {
            Entity direct = Dmg.direct(e);
            if (!(direct instanceof FallingBlock)) return;
            FallingBlock fb = (FallingBlock) direct;
            TrapMarks.Owner o = marks.entityOwner(fb);
            if (!foreign(o, p)) return;
            e.setCancelled(true);
            // The falling entity is only removed; unlike the anvil check, no item is dropped.
            if (breakTrap) fb.remove();
            stopped(p, o, fb.getLocation(), "falling dripstone trap");
            return;
        }

        if (t.equals("STALAGMITE")) {
            // Check the block at foot level and the one below it.
            for (Block b : new Block[]{feet(p), feet(p).getRelative(0, -1, 0)}) {
                TrapMarks.Owner o = marks.owner(b, TrapMarks.Family.DRIPSTONE);
                if (!foreign(o, p)) continue;
                e.setCancelled(true);
                // Clears the fall distance the player built up while dropping into the pit, along
                // with cancelling this hit.
                p.setFallDistance(0f);
                // breakNaturally drops the dripstone as if it had been mined.
                if (breakTrap) b.breakNaturally();
                stopped(p, o, b.getLocation(), "dripstone spike pit");
                return;
            }
        }
    }
}
