package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Check;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.flag.Detection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Base for the lag checks: config helpers, per-chunk counters, throttled limit-violation flags, and a
 * helper that attributes the violation to a recent machine builder when we cannot tie it to one player.
 */
public abstract class LagCheck extends Check {

    protected final LagSystem lag;

    /** Per-check sliding-window counters. */
    protected final RateTracker chunkRate = new RateTracker();
    protected final RateTracker blockRate = new RateTracker();

    /** Flag throttle: key -> last flagged time (ms). */
    private final Map<String, Long> flagCooldown = new ConcurrentHashMap<>();

    protected long windowMs;
    protected long freezeMs;
    protected long flagCooldownMs;
    protected int points;

    protected LagCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting);
        this.lag = lag;
    }

    protected ConfigurationSection section() {
        return plugin.getConfig().getConfigurationSection("limits.lag." + setting.key());
    }

    protected int num(String key, int def) {
        ConfigurationSection s = section();
        // A missing section makes every key fall back to its default.
        return s == null ? def : s.getInt(key, def);
    }

    protected boolean bool(String key, boolean def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getBoolean(key, def);
    }

    protected String str(String key, String def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getString(key, def);
    }

    /** Caches the generic settings, then calls load() for the specifics. */
    @Override
    public void reload() {
        // Window is at least one second: window-seconds 0 gives 1000 ms. Freeze 0 turns freeze()
        // into a no-op.
        windowMs = Math.max(1, num("window-seconds", 10)) * 1000L;
        freezeMs = Math.max(0, num("freeze-seconds", 60)) * 1000L;
        // Flag cooldown is one shared setting for all lag checks, not read per check.
        flagCooldownMs = Math.max(0, plugin.getConfig().getInt("limits.lag.flag-cooldown-seconds", 30)) * 1000L;
        points = Math.max(0, num("points", 2));
        // Reload empties the counters before load() reads the specific limits.
        chunkRate.clear();
        blockRate.clear();
        load();
    }

    protected abstract void load();

    /** Periodic cleanup of old window entries. */
    public void purge(long now) {
        // Keeps at least three windows or 60 s: a 10 s window keeps 60 s, a 30 s window 90 s.
        chunkRate.purge(now, Math.max(windowMs * 3, 60_000L));
        blockRate.purge(now, Math.max(windowMs * 3, 60_000L));
        // Cooldown entries are dropped after the longer of the cooldown and 60 s.
        flagCooldown.values().removeIf(t -> now - t > Math.max(flagCooldownMs, 60_000L));
    }

    protected String tag() {
        return setting.logTag();
    }

    protected boolean frozen(World w, long key, long now) {
        return lag.zones().frozen(tag(), w, key, now);
    }

    protected void freeze(World w, long key, int x, int z, long now, String reason) {
        if (freezeMs > 0) {
            lag.zones().freeze(tag(), w, key, x, z, now + freezeMs, reason);
        }
    }

    /** Returns true (and records) if a limit-control flag may fire for this key now. */
    protected boolean cooldownOk(World w, long key, long now) {
        // Key joins world name and numeric key, so the same chunk key in two worlds is throttled
        // apart.
        String k = w.getName() + '|' + key;
        Long last = flagCooldown.get(k);
        // Time is recorded only when a flag is allowed, so a constant violation flags once per
        // cooldown.
        if (last != null && now - last < flagCooldownMs) return false;
        flagCooldown.put(k, now);
        return true;
    }

    /**
     * Flag a limit control. If a recent builder is remembered for the area, attribute to them (scoring
     * points only when builders are blamed); otherwise attribute to nobody and score no points.
     */
    protected void flagMachine(Location loc, String details, String action) {
        World w = loc.getWorld();
        // Chunk coordinates of the location select the builder record.
        Attribution.Builder b = lag.attribution().find(w, loc.getBlockX() >> 4, loc.getBlockZ() >> 4, lag.attributionMaxAgeMs());
        Detection d = detection().at(loc).details(details).action(action);
        if (b != null) {
            // The builder is named either way; points are scored only when builders are blamed.
            d.player(b.name(), b.uuid()).points(lag.blameBuilders() ? points : 0);
            d.details(details + " | last builder nearby: " + b.name() + " " + ago(b.time()) + " ago");
        } else {
            // No builder known: nobody is scored, and the nearest player is only mentioned in the
            // details.
            d.player("unknown", null).points(0);
            Player near = nearest(loc);
            if (near != null) {
                d.details(details + " | no builder known, nearest player: " + near.getName());
            }
        }
        flag(d);
    }

    /** Flag a limit control directly against a player. */
    protected void flagPlayer(Player p, Location loc, String details, String action) {
        flag(detection().player(p).at(loc).details(details).action(action).points(points));
    }

    private static String ago(long t) {
        // Negative ages clamp to 0; 125 s shows as 2m, 7300 s as 2h.
        long s = Math.max(0, (System.currentTimeMillis() - t) / 1000);
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m";
        return (s / 3600) + "h";
    }

    private static Player nearest(Location loc) {
        Player best = null;
        // Only players within 128 blocks (16384 squared) are considered.
        double bd = 128 * 128;
        for (Player p : loc.getWorld().getPlayers()) {
            double d;
            try {
                d = p.getLocation().distanceSquared(loc);
            } catch (Throwable t) {
                continue;
            }
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }
}
