package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;
import com.ixvenix.guard.medium.MediumSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.projectiles.BlockProjectileSource;
import org.bukkit.util.Vector;

/**
 * The void-trap defence: someone explodes, knocks or piston-shoves a player, or a trapdoor drops
 * them, and they fall into the void.
 *
 * We remember who shoved the player and when; if they take "out of world" damage inside the
 * configured window, the damage is cancelled and they are teleported back to their last safe spot
 * (or the world spawn). It only fires on the actual void damage, so ordinary falls and knockbacks
 * are untouched.
 */
public final class VoidTrapCheck extends TrapCheck {

    /** What shoved someone, and when. */
    private record Push(TrapMarks.Owner by, String how, long time) {}

    /**
     * One entry per player; a newer push replaces the older one. Entries are removed on rescue, on
     * quit, or by purge after 60 seconds.
     */
    private final Map<UUID, Push> pushes = new ConcurrentHashMap<>();
    private final Map<UUID, Location> safe = new ConcurrentHashMap<>();
    private final Map<UUID, Long> safeTime = new ConcurrentHashMap<>();   // when the last safe spot was recorded
    private long windowMs;
    private boolean playerKnockback;

    public VoidTrapCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "void-traps", system, marks);
    }

    @Override protected void loadTrap() {
        // The window is configured in seconds and kept in milliseconds, so the default of 10
        // becomes 10000.
        windowMs = num("window-seconds", 10) * 1000L;
        playerKnockback = bool("include-player-knockback", true);
    }

    private void pushed(Player p, TrapMarks.Owner by, String how) {
        // A null owner means "unknown" and is always recorded. A known owner is recorded only when
        // foreign to the player.
        if (by != null && !foreign(by, p)) return;   // only foreign owners count
        pushes.put(p.getUniqueId(), new Push(by, how, System.currentTimeMillis()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld())) return;
        long now = System.currentTimeMillis();
        Long t = safeTime.get(p.getUniqueId());
        if (t != null && now - t < 1000) return;     // sample at most once a second
        Location to = e.getTo();
        // Location.subtract changes the location in place, hence the clone. The spot counts as
        // safe when the block 0.2 below the feet is solid and the feet are not in liquid.
        if (to.clone().subtract(0, 0.2, 0).getBlock().getType().isSolid() && !to.getBlock().isLiquid()) {
            safe.put(p.getUniqueId(), to.clone());
            safeTime.put(p.getUniqueId(), now);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p) || !enabled(p.getWorld())) return;
        String t = Dmg.type(e);
        Entity cause = Dmg.causing(e);
        Entity direct = Dmg.direct(e);

        // An explosion returns here even with no owner found, so it is recorded as an unknown
        // push.
        if (t.equals("EXPLOSION") || t.equals("PLAYER_EXPLOSION")) {
            TrapMarks.Owner by = null;
            if (cause instanceof Player pl) by = TrapMarks.of(pl);
            else if (direct instanceof TNTPrimed tnt && tnt.getSource() instanceof Player pl) by = TrapMarks.of(pl);
            pushed(p, by, "explosion");
            return;
        }

        // projectile from a dispenser has no player shooter: the owner stays unknown
        if (direct instanceof Projectile pr && pr.getShooter() instanceof BlockProjectileSource) {
            pushed(p, null, "dispenser projectile");
            return;
        }

        // knockback from a player
        if (playerKnockback && cause instanceof Player pl && !pl.equals(p)) {
            pushed(p, TrapMarks.of(pl), "knockback from " + pl.getName());
        }
    }

    /** Piston pushes someone: remember that the piston's owner did it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent e) {
        if (!enabled(e.getBlock().getWorld())) return;
        TrapMarks.Owner o = marks.owner(e.getBlock(), TrapMarks.Family.PISTON);
        if (o == null) return;
        // The centre of the block the piston extends into; players within 3 blocks of it count as
        // pushed.
        Location c = e.getBlock().getRelative(e.getDirection()).getLocation().add(0.5, 0.5, 0.5);
        for (Player p : X.nearbyPlayers(c, 3)) pushed(p, o, "piston");
    }

    /** A powered trapdoor drops anyone standing on it. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onTrapdoor(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        // Only the rising edge counts: the current goes from zero to powered.
        if (e.getOldCurrent() > 0 || e.getNewCurrent() <= 0) return;
        if (!M.TRAPDOORS.contains(b.getType())) return;
        if (!enabled(b.getWorld())) return;
        TrapMarks.Owner o = marks.owner(b, TrapMarks.Family.TRAPDOOR);
        if (o == null) return;
        // The centre of the trapdoor's top face; players within 1.5 blocks are treated as standing
        // on it.
        for (Player p : X.nearbyPlayers(b.getLocation().add(0.5, 1, 0.5), 1.5)) pushed(p, o, "trapdoor");
    }

    /** The actual rescue. Out-of-world damage inside a rescue window is cancelled. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVoid(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (!Dmg.type(e).equals("OUT_OF_WORLD")) return;
        if (!enabled(p.getWorld())) return;
        // Void damage alone is not enough: the player must be at or below the world's minimum
        // height.
        if (p.getLocation().getY() > X.minHeight(p.getWorld())) return;   // still above the world floor

        Push push = pushes.get(p.getUniqueId());
        // A push older than the window is ignored but stays stored until purge.
        if (push == null || System.currentTimeMillis() - push.time() > windowMs) return;

        Location back = safe.get(p.getUniqueId());
        // A safe spot from another world is not used, so the world spawn applies.
        if (back == null || back.getWorld() != p.getWorld()) back = p.getWorld().getSpawnLocation();
        e.setCancelled(true);
        // One rescue per push: falling again needs a fresh push.
        pushes.remove(p.getUniqueId());
        // Clears fall distance and momentum so the landing after the teleport does no damage.
        p.setFallDistance(0f);
        p.setVelocity(new Vector());
        // The clone keeps the stored safe spot from being changed by the teleport.
        Sched.teleport(p, back.clone());

        // known owner: report through the standard path; unknown owner: only tell the player
        TrapMarks.Owner by = push.by() != null ? push.by() : new TrapMarks.Owner(new UUID(0, 0), "unknown");
        if (push.by() != null) stopped(p, by, back, "void trap (" + push.how() + ")");
        else tell(p, "trap.stopped", Messages.ph("trap", setting.displayName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        pushes.remove(id); safe.remove(id); safeTime.remove(id);
    }

    /**
     * This runs independently of windowMs, so a window above 60 seconds can be cut short by the
     * purge.
     */
    @Override public void purge(long now) { pushes.values().removeIf(p -> now - p.time() > 60_000); }
}
