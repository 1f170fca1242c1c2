/*
 * Tracks item frames that are hit or broken and cancels a second spawned copy of the frame's item.
 * onHit and onBreak both pass the frame to expect(). expect() stores one record per frame UUID in
 * a shared concurrent map: the item, the position, the tick, the responsible player, and one
 * allowed drop. onSpawn compares each item spawn with records at most two ticks old and within 1.5
 * blocks. The first similar drop uses up the allowance, and a later similar drop is cancelled and
 * reported. purge forgets records older than 40 ticks, and load clears them all.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Item-frame dupe.
 *
 * Normal removal: someone breaks the frame and the item drops once.
 *
 * Dupe: the hit and the break both make the frame drop its item. This check
 * remembers the exact item seen in the frame, lets one matching drop through
 * and cancels a further matching drop spawned right after it.
 */
public final class ItemFrameDupeCheck extends DupeCheck {

    /**
     * Snapshot of a frame at the moment it was hit or broken. left counts the matching drops still
     * allowed and starts at one, so the first drop passes and later ones count as copies.
     */
    private static final class Expect {
        final UUID world;
        final double x, y, z;
        final ItemStack item;
        final long tick;
        final UUID actor;
        final String actorName;
        int left = 1;

        Expect(Location l, ItemStack item, long tick, Player actor) {
            this.world = l.getWorld().getUID();
            this.x = l.getX(); this.y = l.getY(); this.z = l.getZ();
            // Cloned so that later changes to the frame's stack do not alter the remembered item.
            this.item = item.clone();
            this.tick = tick;
            // With no player behind the event, the id and name stay null, and onSpawn later
            // reports such a duplicate as a machine break.
            this.actor = actor == null ? null : actor.getUniqueId();
            this.actorName = actor == null ? null : actor.getName();
        }
    }

    private final Map<UUID, Expect> frames = new ConcurrentHashMap<>();

    public ItemFrameDupeCheck(BotchedGuard plugin, Setting setting) { super(plugin, setting); }

    @Override protected void load() { frames.clear(); }

    /**
     * Finds the player behind a hit: either the entity itself or the shooter of a projectile.
     * Anything else gives null.
     */
    private static Player playerOf(Entity e) {
        if (e instanceof Player) return (Player) e;
        if (e instanceof Projectile) {
            ProjectileSource shooter = ((Projectile) e).getShooter();
            if (shooter instanceof Player) return (Player) shooter;
        }
        return null;
    }

    private void expect(ItemFrame f, Player actor) {
        ItemStack it = f.getItem();
        // An empty frame drops nothing, so no record is kept for it.
        if (it == null || M.isAir(it.getType())) return;
        long t = tick();
        Expect old = frames.get(f.getUniqueId());
        // both handlers can legitimately fire for the same normal break.
        // only collapse that pair if the item is unchanged.
        if (old != null && t - old.tick <= 2 && old.item.isSimilar(it)) return;
        // In every other case a new record replaces the old one and resets left to one. For
        // example, a hit at tick 100 and a break at tick 101 with the same item keep the tick-100
        // record, while a swapped item is recorded anew.
        frames.put(f.getUniqueId(), new Expect(f.getLocation(), it, t, actor));
    }

    /**
     * MONITOR with ignoreCancelled means only hits that actually went through are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        Entity entity = e.getEntity();
        if (!(entity instanceof ItemFrame)) return;
        ItemFrame f = (ItemFrame) entity;
        if (!enabled(f.getWorld())) return;
        expect(f, playerOf(e.getDamager()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(HangingBreakEvent e) {
        Hanging entity = e.getEntity();
        if (!(entity instanceof ItemFrame)) return;
        ItemFrame f = (ItemFrame) entity;
        if (!enabled(f.getWorld())) return;
        Player p = null;
        // Only the by-entity variant carries a remover, so other break causes leave the actor
        // null.
        if (e instanceof HangingBreakByEntityEvent)
            p = playerOf(((HangingBreakByEntityEvent) e).getRemover());
        expect(f, p);
    }

    /**
     * HIGHEST lets the cancellation be made before MONITOR listeners observe the spawn.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(ItemSpawnEvent e) {
        // With no records there is nothing to match, so the loop is skipped.
        if (frames.isEmpty()) return;
        ItemStack it = e.getEntity().getItemStack();
        Location l = e.getLocation();
        long t = tick();
        Expect match = null;
        boolean sawUsed = false;
        for (Expect ex : frames.values()) {
            // A record must be at most two ticks old, in the same world, and within 1.5 blocks
            // (2.25 is 1.5 squared). A drop 1 east and 1 up gives 2.0 and matches; one 1.5 east
            // and 0.5 up gives 2.5 and does not.
            if (t - ex.tick > 2) continue;
            if (!ex.world.equals(l.getWorld().getUID())) continue;
            double dx = ex.x - l.getX(), dy = ex.y - l.getY(), dz = ex.z - l.getZ();
            if (dx * dx + dy * dy + dz * dz > 2.25) continue;
            if (!ex.item.isSimilar(it)) continue;
            // A record with allowance left is preferred and ends the search. Failing that, the
            // first used-up record is kept as the source of the copy.
            if (ex.left > 0) {
                match = ex;
                break;
            }
            sawUsed = true;
            if (match == null) match = ex;
        }
        if (match == null) return;
        if (match.left > 0) {
            match.left--; // the real break drop
            return;
        }
        // Reaching this point means the chosen record's allowance is already spent, so this spawn
        // is an extra copy.
        if (!sawUsed) return;

        e.setCancelled(true);
        // The actor is looked up by UUID. If there was no actor or they are offline, the report
        // takes the machine path, rate-limited per block position.
        Player p = match.actor == null ? null : plugin.getServer().getPlayer(match.actor);
        String details = "item frame tried to drop its " + it.getType().name().toLowerCase() + " twice";

        if (p != null) {
            flagDupe(p, l, details + " (hit and broken at the same moment)",
                "second copy removed");
        } else if (cooldownOk("frame|" + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ())) {
            flagMachine(l, details + " (broken by a machine)",
                "second copy removed");
        }
    }

    /**
     * Records older than 40 ticks are dropped. Matching already ignores anything older than two
     * ticks, so this only keeps the map small.
     */
    @Override public void purge(long now) {
        long t = tick();
        Iterator<Expect> i = frames.values().iterator();
        while (i.hasNext()) if (t - i.next().tick > 40) i.remove();
    }
}
