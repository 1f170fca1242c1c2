package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * Nether-roof players. Anyone without the bypass permission who walks or rides
 * onto the roof is put back under it; teleports onto the roof and block
 * placement above it are refused.
 */
public final class NetherRoofCheck extends MediumCheck {

    /**
     * Roof height. A position counts as on the roof from roofY + 1 up: with 127, y 128.0 is roof
     * and y 127.9 is not. Block placement is refused for block y > roofY.
     */
    private int roofY;
    private List<String> worlds = List.of();
    /** Last solid ground seen BELOW the roof, used if we cannot find somewhere better. */
    private final Map<UUID, Location> lastSafe = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSafeTime = new ConcurrentHashMap<>(); // throttle the per-move scan
    private final Map<UUID, Long> moving = new ConcurrentHashMap<>(); // our own async teleport in flight (ms)

    public NetherRoofCheck(BotchedGuard plugin, MediumSystem system) {
        super(plugin, Setting.get("nether-roof"), system);
    }

    @Override
    protected void load() {
        // anything above this height is the roof.
        this.roofY = num("roof-y", 127);
        this.worlds = list("worlds");
    }

    /**
     * An empty worlds list means every nether world with the check enabled.
     */
    private boolean applies(World w) {
        return w != null && w.getEnvironment() == World.Environment.NETHER
                && enabled(w) && (worlds.isEmpty() || worlds.contains(w.getName()));
    }

    private boolean onRoof(Location l) {
        return l.getY() >= roofY + 1;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Location to = e.getTo();
        Player p = e.getPlayer();
        if (!applies(to.getWorld())) {
            return;
        }
        if (!onRoof(to)) {
            // remember the last solid ground below the roof as a fallback destination.
            long now = System.currentTimeMillis();
            Long t = lastSafeTime.get(p.getUniqueId());
            // Only ground at least two blocks under the roof is recorded (with 127, y below 126).
            // Recording happens at most once every 2 seconds per player, to limit the cost of the
            // per-move block lookup.
            if (to.clone().subtract(0, 0.2, 0).getBlock().getType().isSolid()
                    && to.getY() < roofY - 1 && (t == null || now - t > 2000)) {
                lastSafe.put(p.getUniqueId(), to.clone());
                lastSafeTime.put(p.getUniqueId(), now);
            }
            return;
        }
        if (p.hasPermission("botchedguard.netherroof")) {
            return;
        }
        e.setCancelled(true);
        sendDown(p, "walked onto the nether roof");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        Location to = e.getTo();
        if (!applies(to.getWorld()) || !onRoof(to)
                || e.getPlayer().hasPermission("botchedguard.netherroof")) {
            return;
        }
        PlayerTeleportEvent.TeleportCause c = e.getCause();
        // never interfere with this player's own async recovery.
        if (c == PlayerTeleportEvent.TeleportCause.PLUGIN
                && moving.containsKey(e.getPlayer().getUniqueId())) {
            return;
        }
        // anything else asking to be put on the roof gets refused and announced.
        e.setCancelled(true);
        tell(e.getPlayer(), "medium.nether-roof");
        flagLimited(e.getPlayer(), "tp", to,
                "tried to reach the nether roof (" + c.name().toLowerCase() + ") at y=" + to.getBlockY(),
                "teleport refused");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicle(VehicleMoveEvent e) {
        Location to = e.getTo();
        if (!applies(to.getWorld()) || !onRoof(to)) {
            return;
        }
        // The passenger list is copied because removePassenger changes it while the loop is still
        // running.
        for (Entity pass : List.copyOf(e.getVehicle().getPassengers())) {
            if (pass instanceof Player p && !p.hasPermission("botchedguard.netherroof")) {
                e.getVehicle().removePassenger(p);
                sendDown(p, "rode onto the nether roof");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Block b = e.getBlock();
        if (b.getY() <= roofY || !applies(b.getWorld())
                || e.getPlayer().hasPermission("botchedguard.netherroof")) {
            return;
        }
        e.setCancelled(true);
        tell(e.getPlayer(), "medium.nether-roof");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        lastSafe.remove(e.getPlayer().getUniqueId());
        lastSafeTime.remove(e.getPlayer().getUniqueId());
        // Drops all per-player state, so a rejoining player starts with no fallback spot and no
        // teleport in flight.
        moving.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Put them back beneath the roof with an asynchronous teleport: standing
     * room below them, else their last safe spot, else their respawn point,
     * else the first world's spawn.
     */
    private void sendDown(Player p, String why) {
        // never stack a second teleport behind one already in flight.
        long now = System.currentTimeMillis();
        // A second teleport is suppressed only while the first is under 2 seconds old. The entry
        // is removed when the teleport completes, whether it succeeded or failed. An older entry
        // is treated as stale and overwritten.
        Long busy = moving.get(p.getUniqueId());
        if (busy != null && now - busy < 2000) {
            return;
        }
        moving.put(p.getUniqueId(), now);
        Location from = p.getLocation();
        Location dest = findBelow(from);
        if (dest == null) {
            Location ls = lastSafe.get(p.getUniqueId());
            // The last safe spot is used only if it is in the same world as the player right now.
            if (ls != null && ls.getWorld() == from.getWorld()) {
                dest = ls;
            }
        }
        if (dest == null) {
            dest = p.getRespawnLocation();
        }
        if (dest == null) {
            // Final fallback: the spawn of the first world in the server's world list.
            dest = plugin.getServer().getWorlds().get(0).getSpawnLocation();
        }
        // keep their facing.
        Location target = dest.clone();
        target.setYaw(from.getYaw());
        target.setPitch(from.getPitch());
        // Clears the fall distance built up so far, so it is not carried into the landing after
        // the move.
        p.setFallDistance(0);
        p.teleportAsync(target)
                .whenComplete((ok, err) -> moving.remove(p.getUniqueId()));
        tell(p, "medium.nether-roof");
        flagLimited(p, "roof", from, why + " at y=" + from.getBlockY(), "moved below the roof");
    }

    /**
     * Find the highest standing room under the roof: solid floor, two passable blocks.
     */
    private Location findBelow(Location l) {
        World w = l.getWorld();
        int x = l.getBlockX(), z = l.getBlockZ();
        // Scans downward from two below the roof, or two below the world top if that is lower.
        // With roofY 127 the feet start at y 125 and the head at 126. The scan stops above
        // minHeight + 1, so the floor block always lies inside the world.
        for (int y = Math.min(roofY - 2, w.getMaxHeight() - 2); y > w.getMinHeight() + 1; y--) {
            Block feet = w.getBlockAt(x, y, z);
            Block head = feet.getRelative(0, 1, 0);
            Block floor = feet.getRelative(0, -1, 0);
            if (feet.isPassable() && head.isPassable() && !feet.isLiquid() && !head.isLiquid()
                    && floor.getType().isSolid() && floor.getType() != Material.MAGMA_BLOCK
                    && floor.getType() != Material.BEDROCK) {
                // Centred on the block so the player does not clip into neighbouring blocks.
                return new Location(w, x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }
}
