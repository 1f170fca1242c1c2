package com.ixvenix.guard.trap;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Dmg;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.medium.MediumSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hidden trapdoor drop pits: when a marked trapdoor is powered open under someone else, their
 * fall damage inside the window is cancelled and, with break-trap, the trapdoor is broken.
 */
public final class TrapdoorPitfallCheck extends TrapCheck {

    /** Which trapdoor dropped a player, whose it was, and when. */
    private record Drop(TrapMarks.Owner by, Block trapdoor, long time) {}
    private final Map<UUID, Drop> drops = new ConcurrentHashMap<>();
    private long windowMs;

    public TrapdoorPitfallCheck(BotchedGuard plugin, MediumSystem system, TrapMarks marks) {
        super(plugin, "trapdoor-pitfalls", system, marks);
    }

    @Override protected void loadTrap() {
        windowMs = num("window-seconds", 5) * 1000L;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPower(BlockRedstoneEvent e) {
        Block b = e.getBlock();
        // Only the rising edge opens a closed trapdoor.
        if (e.getOldCurrent() > 0 || e.getNewCurrent() <= 0) return;
        if (!M.TRAPDOORS.contains(b.getType()) || !enabled(b.getWorld())) return;
        TrapMarks.Owner o = marks.owner(b, TrapMarks.Family.TRAPDOOR);
        if (o == null) return;
        long now = System.currentTimeMillis();
        // Players within 1.5 blocks of the top face's centre stand on it.
        for (Player p : X.nearbyPlayers(b.getLocation().add(0.5, 1, 0.5), 1.5))
            if (foreign(o, p)) drops.put(p.getUniqueId(), new Drop(o, b, now));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFall(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p) || !Dmg.type(e).equals("FALL") || !enabled(p.getWorld())) return;
        Drop d = drops.get(p.getUniqueId());
        if (d == null || System.currentTimeMillis() - d.time() > windowMs) return;
        // One landing per drop.
        drops.remove(p.getUniqueId());
        e.setCancelled(true);
        p.setFallDistance(0f);
        Block b = d.trapdoor();
        if (breakTrap && M.TRAPDOORS.contains(b.getType())) { b.breakNaturally(); marks.clear(b); }
        stopped(p, d.by(), b.getLocation(), "trapdoor pitfall");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { drops.remove(e.getPlayer().getUniqueId()); }

    @Override public void purge(long now) { drops.values().removeIf(d -> now - d.time() > 60_000); }
}
