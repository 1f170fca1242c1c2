package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Fire, campfires and hot floors placed by someone else: the damage is
 * cancelled and the player is put out, and burning damage shortly afterwards
 * is cancelled too.
 */
public final class FireTrapCheck extends TrapCheck {

    /**
     * Player id mapped to the time in ms a trap was last stopped for them. Used for the afterburn
     * window.
     */
    private final Map<UUID, Long> saved = new ConcurrentHashMap<>();

    public FireTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "fire-traps", system, marks);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (!enabled(p.getWorld())) return;
        String t = Dmg.type(e);
        long now = System.currentTimeMillis();

        if (t.equals("ON_FIRE")) {
            // Cancel the afterburn for a few seconds after a trap was stopped.
            Long s = saved.get(p.getUniqueId());
            // The window is 8000 ms: burning damage 7.9 s after a stop is cancelled, at 8.1 s it
            // is not.
            if (s != null && now - s < 8000) {
                e.setCancelled(true);
                p.setFireTicks(0);
            }
            return;
        }

        Block[] look;
        // The blocks checked depend on the damage type. The first foreign block in each list is
        // the one reported and broken.
        if (t.equals("IN_FIRE"))
            look = new Block[]{feet(p), head(p), feet(p).getRelative(0, -1, 0)};
        else if (t.equals("CAMPFIRE"))
            look = new Block[]{feet(p), feet(p).getRelative(0, -1, 0)};
        else if (t.equals("HOT_FLOOR"))
            look = new Block[]{feet(p).getRelative(0, -1, 0), feet(p)};
        else return;

        for (Block b : look) {
            TrapMarks.Owner o = marks.owner(b, TrapMarks.Family.FIRE);
            if (!foreign(o, p)) continue;
            e.setCancelled(true);
            // Put the player out now and again on the next tick.
            p.setFireTicks(0);
            saved.put(p.getUniqueId(), now);
            // Put out again one tick later in case the fire ticks are set again within this tick.
            Sched.of(p).runDelayed(plugin, t2 -> p.setFireTicks(0), null, 1L);
            // The name is read before any change so the report names the trap block, not air.
            String what = b.getType().name().toLowerCase().replace('_', ' ');
            if (breakTrap) {
                // Fire is removed; anything else that can be lit is put out.
                Material m = b.getType();
                // Only fire loses its mark, because only fire is removed; a campfire or other lit
                // block keeps its mark.
                if (m == M.FIRE || m == M.SOUL_FIRE) { b.setType(M.AIR); marks.clear(b); }
                else if (X.bdBool(b, "isLit")) X.bdSet(b, "setLit", false);
            }
            stopped(p, o, b.getLocation(), what + " trap");
            return;
        }
    }

    @Override
    public void purge(long now) { saved.values().removeIf(v -> now - v > 30_000); }
}
