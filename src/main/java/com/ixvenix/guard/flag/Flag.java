package com.ixvenix.guard.flag;

import com.ixvenix.guard.check.Category;

import java.time.Instant;
import java.util.UUID;

import org.bukkit.Location;

/** One stored detection, as {@link FlagManager} records it. Immutable. */
public record Flag(String id, Instant time, Category category, String checkTag, String playerName,
                   UUID playerUuid, String world, int x, int y, int z, String details, String action,
                   int points, boolean confirmed, boolean test) {

    /** The player's UUID as text, or "none" for a playerless flag. */
    public String uuidString() {
        return playerUuid != null ? playerUuid.toString() : "none";
    }

    /** Squared distance to a location, or infinity when it is in another world. */
    public double distanceSquared(Location loc) {
        if (loc == null || loc.getWorld() == null || !loc.getWorld().getName().equals(world))
            return Double.POSITIVE_INFINITY;
        double dx = x - loc.getX(), dy = y - loc.getY(), dz = z - loc.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
