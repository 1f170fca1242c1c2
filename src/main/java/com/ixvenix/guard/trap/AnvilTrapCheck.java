/*
 * Looks at player damage named FALLING_ANVIL whose direct source is a falling block. It asks the
 * trap marks who owns that entity, and only continues when foreign() accepts that owner for the
 * victim. The damage is cancelled and the case is reported through stopped(). With breakTrap set,
 * the anvil entity is also removed and dropped as an item.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** Cancels damage from a falling anvil dropped by someone else. */
public final class AnvilTrapCheck extends TrapCheck {

    public AnvilTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "anvil-traps", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        // The damage type is matched by its name string rather than by an enum constant.
        if (!Dmg.type(e).equals("FALLING_ANVIL")) return;
        Entity direct = Dmg.direct(e);
        if (!(direct instanceof FallingBlock) || !enabled(p.getWorld())) return;
        FallingBlock fb = (FallingBlock) direct;
        TrapMarks.Owner o = marks.entityOwner(fb);
        if (!foreign(o, p)) return;
        e.setCancelled(true);
        if (breakTrap) {
            // The location and material are read before the entity is removed, so the dropped item
            // appears where the anvil was and keeps its type.
            Location at = fb.getLocation();
            Material m = X.fallingType(fb);
            fb.remove();
            at.getWorld().dropItemNaturally(at, new ItemStack(m));
        }
        stopped(p, o, fb.getLocation(), "falling anvil trap");
    }
}
