/*
 * LAVA damage to a player is cancelled when a lava mark within the radius belongs to an owner that
 * foreign() accepts. The player's fire is cleared at once and again one tick later. The time is
 * stored in saved, and ON_FIRE damage within 8 seconds of that time is cancelled too. purge()
 * drops entries older than 30 seconds.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.medium.MediumSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Lava damage is cancelled when lava placed by someone else is marked within
 * the radius; the player is put out and burning damage shortly afterwards is
 * cancelled too.
 */
public final class LavaTrapCheck extends TrapCheck {

    /**
     * Blocks searched around the player for lava marks, clamped to 2..12 in loadTrap.
     */
    private int radius;
    /**
     * Player id mapped to the millisecond time of the last cancelled lava hit. The ON_FIRE branch
     * reads it, and purge() trims it.
     */
    private final Map<UUID, Long> saved = new ConcurrentHashMap<>();

    public LavaTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "lava-traps", system, marks);
    }

    @Override
    protected void loadTrap() {
        // Clamped to 2..12: a configured 20 becomes 12, and a configured 1 becomes 2.
        radius = Math.max(2, Math.min(12, num("radius", 8)));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (!enabled(p.getWorld())) return;
        String t = Dmg.type(e);
        long now = System.currentTimeMillis();
        if (t.equals("ON_FIRE")) {
            Long s = saved.get(p.getUniqueId());
            // With a save at time T, ON_FIRE damage at T+5000 is cancelled, while damage at T+9000
            // goes through.
            if (s != null && now - s < 8000) {
                e.setCancelled(true);
                p.setFireTicks(0);
            }
            return;
        }
        if (!t.equals("LAVA")) return;

        List<TrapMarks.Mark> found = marks.near(p.getLocation(), radius, TrapMarks.Family.LAVA);
        TrapMarks.Owner o = null;
        // The first foreign mark found decides the owner who is reported, even when several
        // foreign marks are near.
        for (TrapMarks.Mark m : found) if (foreign(m.owner(), p)) { o = m.owner(); break; }
        if (o == null) return;
        e.setCancelled(true);
        // Put the player out too, now and again on the next tick.
        p.setFireTicks(0);
        saved.put(p.getUniqueId(), now);
        Sched.of(p).runDelayed(plugin, t2 -> p.setFireTicks(0), null, 1L);
        // Remove every foreign lava mark found nearby.
        if (breakTrap)
            for (TrapMarks.Mark m : found) if (foreign(m.owner(), p)) {
                // Every foreign mark found is removed, not only the reported one. Lava that
                // foreign() does not accept stays.
                m.block().setType(M.AIR);
                marks.clear(m.block());
            }
        // Reported at the player's position, since the lava can be anywhere within the radius.
        stopped(p, o, p.getLocation(), "lava trap");
    }

    @Override
    public void purge(long now) { saved.values().removeIf(v -> now - v > 30_000); }
}
