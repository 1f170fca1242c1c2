/*
 * Stops marked TNT from blowing up a player who just stepped on a pressure plate or tripwire.
 * Where TNTPrimeEvent exists, onStep records each step in a time-ordered queue. onPrime,
 * registered by class name in registerExtras, then looks for a recent step within radius on every
 * axis by someone the owner may not trap, cancels the priming and names that player as the victim.
 * Without the event, legacyStep scans a cube of at most 8 blocks around the plate for marked TNT
 * and cancels the step itself. radius and windowMs are read in loadTrap.
 */
package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Catches tagged TNT set off shortly after a player stepped on a nearby pressure plate or
 * tripwire, using TNTPrimeEvent where the server has it.
 */
public final class TntTrapCheck extends TrapCheck {

    /** A pressure plate or tripwire a player stepped on, and when. */
    private record Step(UUID world, int x, int y, int z, UUID player, String name, long time) {}
    /**
     * Steps in arrival order, oldest first; touched only inside synchronized blocks and never
     * grown past 2000 entries.
     */
    private final Deque<Step> steps = new ArrayDeque<>();

    private int radius;
    private long windowMs;

    public TntTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "tnt-traps", system, marks);
    }

    @Override protected void loadTrap() {
        radius = num("radius", 24);
        // trigger-seconds becomes milliseconds, so the default 3 gives a windowMs of 3000.
        windowMs = num("trigger-seconds", 3) * 1000L;
    }

    @EventHandler(priority = EventPriority.MONITOR) // remembers where the player stood no matter what happens next
    public void onStep(PlayerInteractEvent e) {
        if (e.getAction() != Action.PHYSICAL || e.getClickedBlock() == null) return;
        if (!enabled(e.getPlayer().getWorld())) return;
        Material m = e.getClickedBlock().getType();
        String n = m.name();
        // Any material whose name ends in _PLATE, or the tripwire material, counts as a trigger.
        if (!n.endsWith("PRESSURE_PLATE") && !n.endsWith("_PLATE") && m != M.TRIPWIRE) return;

        Block b = e.getClickedBlock();
        // On servers without TNTPrimeEvent the plate is handled at once and nothing is queued.
        if (!PRIME_EVENT) { legacyStep(e, b); return; }
        long now = System.currentTimeMillis();
        synchronized (steps) {
            while (!steps.isEmpty() && now - steps.peekFirst().time() > windowMs) steps.pollFirst();
            // Once 2000 steps are queued within the window, further steps are not recorded.
            if (steps.size() < 2000) {
                steps.addLast(new Step(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ(),
                        e.getPlayer().getUniqueId(), e.getPlayer().getName(), now));
            }
        }
    }

    /**
     * Resolved once when the class loads; the event counts as absent when X.cls returns null.
     */
    private static final boolean PRIME_EVENT = X.cls("org.bukkit.event.block.TNTPrimeEvent") != null;

    @Override public void registerExtras() {
        // onPrime is hooked by class name, so this class does not refer to TNTPrimeEvent directly.
        X.listen(plugin, this, "org.bukkit.event.block.TNTPrimeEvent", EventPriority.HIGHEST, true, this::onPrime);
    }

    /** Without TNTPrimeEvent: look for marked TNT around the plate when it is stepped on. */
    private void legacyStep(PlayerInteractEvent e, Block plate) {
        Player p = e.getPlayer();
        // The cap keeps the scan at most 17 × 17 × 17 = 4913 blocks per step however large radius
        // is.
        int r = Math.min(radius, 8);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            Block t = plate.getRelative(x, y, z);
            if (t.getType() != M.TNT) continue;
            TrapMarks.Owner o = marks.owner(t, TrapMarks.Family.TNT);
            if (o == null || !foreign(o, p)) continue;
            // Cancelling the physical interaction keeps the plate from triggering; the first
            // marked foreign TNT found ends the scan.
            e.setCancelled(true);
            if (breakTrap) {
                t.setType(M.AIR); marks.clear(t);
                // With break-trap on, the TNT is removed, its mark cleared, and one TNT item
                // dropped at the block centre in its place.
                t.getWorld().dropItemNaturally(t.getLocation().add(0.5, 0.5, 0.5),
                        new org.bukkit.inventory.ItemStack(M.TNT));
            }
            stopped(p, o, t.getLocation(), "TNT trap set off by a pressure plate or tripwire");
            return;
        }
    }

    private void onPrime(org.bukkit.event.Event event) {
        String cause = String.valueOf(X.call(event, "getCause"));
        // Only redstone, fire and projectile priming are handled; other causes pass untouched.
        if (!cause.equals("REDSTONE") && !cause.equals("FIRE") && !cause.equals("PROJECTILE")) return;
        // A projectile shot by a player is not a trap.
        Object primingEntity = X.call(event, "getPrimingEntity");
        if (cause.equals("PROJECTILE") && primingEntity instanceof Projectile
            && X.call(primingEntity, "getShooter") instanceof Player) return;
        // The TNT block is read through BlockEvent, the Bukkit parent of TNTPrimeEvent.
        Block tnt = ((org.bukkit.event.block.BlockEvent) event).getBlock();
        if (!enabled(tnt.getWorld())) return;
        TrapMarks.Owner o = marks.owner(tnt, TrapMarks.Family.TNT);
        if (o == null) return;

        long now = System.currentTimeMillis();
        Step hit = null;
        synchronized (steps) {
            for (Step s : steps) {
                // Only onStep prunes the queue, so expired steps can still be present and their
                // age is checked again here.
                if (now - s.time() > windowMs) continue;
                if (!s.world().equals(tnt.getWorld().getUID())) continue;
                // Without own-traps-too, the owner's own steps are never blamed.
                if (!ownTrapsToo && s.player().equals(o.uuid())) continue;
                // The range is a cube: with radius 24, a step 24 blocks away on x still counts, 25
                // does not.
                if (Math.abs(s.x() - tnt.getX()) > radius) continue;
                if (Math.abs(s.y() - tnt.getY()) > radius) continue;
                if (Math.abs(s.z() - tnt.getZ()) > radius) continue;
                // The oldest matching step wins, and its player becomes the victim.
                hit = s;
                break;
            }
        }
        if (hit == null) return;
        Player victim = plugin.getServer().getPlayer(hit.player());
        // A victim who is no longer online ends the check, and the TNT is left to prime.
        if (victim == null) return;

        X.cancel(event);
        if (breakTrap) {
            tnt.setType(M.AIR);
            marks.clear(tnt);
            tnt.getWorld().dropItemNaturally(tnt.getLocation().add(0.5, 0.5, 0.5),
                    new org.bukkit.inventory.ItemStack(M.TNT));
        }
        stopped(victim, o, tnt.getLocation(),
                "TNT trap set off by a "
                        + (cause.equals("REDSTONE") ? "pressure plate or tripwire" : cause.toLowerCase()));
    }
}
