/*
 * Holds the state of one jailed player and moves it to and from a Bukkit configuration section. It
 * also turns a location into a comma-separated string and back, and reads the stored game mode.
 * save and load use the same keys, and load fills in a default for any key that is absent.
 * Remaining time comes from untilEpoch or remainingMs depending on whether offline time counts, so
 * callers must keep that field current.
 */
package com.ixvenix.guard.jail;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One jailed player. The fields are volatile because the record is read and
 * written from more than one thread.
 */
public final class JailRecord {

    public final UUID uuid;
    public volatile String name;
    public volatile String reason;
    public volatile String flagId;
    public volatile String jailedBy;
    public volatile long since;
    public volatile boolean timed;
    public volatile long remainingMs;   // used when offline time does not count
    public volatile long untilEpoch;    // wall-clock end, used when offline time counts
    public volatile long totalMs;
    public volatile String returnTo;    // "world,x,y,z,yaw,pitch"
    public volatile String gameMode;    // previous game mode
    public volatile String evidenceId;
    public volatile boolean pending;    // jailed while offline, will take effect on join

    public JailRecord(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * Both branches clamp at zero, so an end time in the past reports 0 rather than a negative
     * value; for example, untilEpoch 1000 ms ago gives 0.
     */
    public long left(boolean countOffline) {
        return countOffline ? Math.max(0, untilEpoch - System.currentTimeMillis()) : Math.max(0, remainingMs);
    }

    void save(ConfigurationSection s) {
        s.set("name", name);
        s.set("reason", reason);
        s.set("flag", flagId);
        s.set("jailed-by", jailedBy);
        s.set("since", since);
        s.set("timed", timed);
        s.set("remaining-ms", remainingMs);
        s.set("until", untilEpoch);
        s.set("total-ms", totalMs);
        s.set("return-to", returnTo);
        s.set("game-mode", gameMode);
        s.set("evidence", evidenceId);
        s.set("pending", pending);
    }

    static JailRecord load(UUID id, ConfigurationSection s) {
        JailRecord r = new JailRecord(id, s.getString("name", "unknown"));
        r.reason = s.getString("reason", "");
        r.flagId = s.getString("flag", "manual");
        r.jailedBy = s.getString("jailed-by", "BotchedGuard");
        r.since = s.getLong("since", System.currentTimeMillis());
        r.timed = s.getBoolean("timed", false);
        r.remainingMs = s.getLong("remaining-ms", 0);
        r.untilEpoch = s.getLong("until", 0);
        // When no total is stored, the total falls back to the remaining time just read, so
        // remainingMs must be assigned before this line.
        r.totalMs = s.getLong("total-ms", r.remainingMs);
        r.returnTo = s.getString("return-to", null);
        r.gameMode = s.getString("game-mode", null);
        r.evidenceId = s.getString("evidence", null);
        r.pending = s.getBoolean("pending", false);
        return r;
    }

    public static String loc(Location l) {
        if (l == null || l.getWorld() == null) return null;
        // Locale.ROOT keeps the decimal separator a dot. A comma separator would add extra fields
        // and break the split in the parser.
        return String.format(Locale.ROOT, "%s,%.2f,%.2f,%.2f,%.1f,%.1f",
                l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    public static Location loc(String s) {
        if (s == null || s.isEmpty()) return null;
        String[] p = s.split(",");
        // A world name plus x, y and z are required, while yaw and pitch default to 0; for
        // example, "world,1.5,64,-2" gives yaw 0 and pitch 0.
        if (p.length < 4) return null;
        World w = Bukkit.getWorld(p[0]);
        // An unknown or unloaded world name gives null instead of a location with no world.
        if (w == null) return null;
        try {
            return new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                    p.length > 4 ? Float.parseFloat(p[4]) : 0f, p.length > 5 ? Float.parseFloat(p[5]) : 0f);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public GameMode previousGameMode() {
        if (gameMode == null) return null;
        try {
            // valueOf accepts only the exact constant name, such as "SURVIVAL"; any other text
            // returns null.
            return GameMode.valueOf(gameMode);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
