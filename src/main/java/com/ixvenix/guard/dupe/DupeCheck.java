package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Check;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.lag.Attribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Shared base for dupe checks. These read their config from limits.dupes, and alerts are rate
 * limited per key so repeated attempts cannot flood staff.
 */
public abstract class DupeCheck extends Check {

    /**
     * Maps an alert key to the wall-clock milliseconds of its last allowed alert. All alert kinds
     * of one check share this map, so keys carry a prefix such as "msg|" or "sand|".
     */
    private final Map<String, Long> cooldown = new ConcurrentHashMap<>();

    protected int points;
    protected boolean confirm;
    protected long cooldownMs;

    protected DupeCheck(BotchedGuard plugin, Setting setting) {
        super(plugin, setting);
    }

    protected org.bukkit.configuration.ConfigurationSection section() {
        return plugin.getConfig().getConfigurationSection("limits.dupes." + setting.key());
    }

    protected int num(String key, int def) {
        org.bukkit.configuration.ConfigurationSection s = section();
        return s == null ? def : s.getInt(key, def);
    }

    protected boolean bool(String key, boolean def) {
        org.bukkit.configuration.ConfigurationSection s = section();
        return s == null ? def : s.getBoolean(key, def);
    }

    protected java.util.List<String> list(String key) {
        org.bukkit.configuration.ConfigurationSection s = section();
        return s == null ? J.list(new String[0]) : s.getStringList(key);
    }

    @Override
    public void reload() {
        // Negative config values clamp to 0, so a detection never carries negative points.
        points = Math.max(0, num("points", 5));
        confirm = bool("confirm", false);
        // This is one shared cooldown for every dupe check, read from the parent section rather
        // than section(). Seconds become milliseconds as a long, e.g. 10 gives 10000. A negative
        // value gives 0, which lets every alert through.
        cooldownMs = Math.max(0, plugin.getConfig().getInt("limits.dupes.flag-cooldown-seconds", 10)) * 1000L;
        // Clearing here makes a shortened cooldown apply at once after a reload.
        cooldown.clear();
        // Runs last, so subclasses can already rely on points, confirm and cooldownMs.
        load();
    }

    /** Reads the check's own settings after the shared ones. */
    protected abstract void load();

    private static final boolean REGIONS = hasClass("io.papermc.paper.threadedregions.RegionizedServer");

    private static boolean hasClass(String n) {
        try {
            Class.forName(n);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Server tick. On region-threaded servers this is estimated from the clock instead. */
    protected static long tick() {
        // 50,000,000 ns is 50 ms, one tick at 20 ticks per second. The origin is arbitrary, so
        // only the difference between two calls means anything.
        if (REGIONS) return System.nanoTime() / 50_000_000L;
        return X.tick();
    }

    /** True if this key may be alerted again. Stops one exploit filling the alert feed. */
    protected boolean cooldownOk(String key) {
        long now = System.currentTimeMillis();
        Long last = cooldown.get(key);
        // A refused attempt does not refresh the stored time. A steady stream therefore still gets
        // one alert per window.
        if (last != null && now - last < cooldownMs) return false;
        cooldown.put(key, now);
        // Sweeps only above 5000 keys. An entry is dropped only once it is older than both the
        // cooldown and 60 s, so a sweep never lifts a block that is still active.
        if (cooldown.size() > 5000) {
            cooldown.values().removeIf(t -> now - t > Math.max(cooldownMs, 60_000));
        }
        return true;
    }

    /** Tell a player their action was blocked. Throttled so spamming cannot flood them. */
    protected void blockedMessage(Player p) {
        if (p == null || !p.isOnline()) return;
        if (cooldownOk("msg|" + p.getUniqueId())) plugin.messages().send(p, "dupe.blocked");
    }

    /** The move was refused. Records it against the player. */
    protected void flagAttempt(Player p, Location loc, String details, String action) {
        flag(detection().player(p).at(loc).details(details).action(action).points(points));
    }

    /** Something was already duped and removed. Optionally marks the detection as confirmed. */
    protected void flagDupe(Player p, Location loc, String details, String action) {
        Detection d = detection().player(p).at(loc).details(details).action(action).points(points);
        if (confirm) {
            d.confirmed(true);
        }
        flag(d);
    }

    /**
     * Detections for automated dupers with no single culprit (pistons, falling sand, hoppers).
     * Attributed to whoever last built in the chunk, if known; that builder only gets points if
     * blame-builders is on.
     */
    protected void flagMachine(Location loc, String details, String action) {
        World w = loc.getWorld();
        Detection d = detection().at(loc).details(details).action(action);
        Attribution.Builder b = plugin.lag() == null ? null
                : plugin.lag().attribution().find(w, loc.getBlockX() >> 4, loc.getBlockZ() >> 4,
                plugin.lag().attributionMaxAgeMs());
        if (b != null) {
            d.player(b.name(), b.uuid())
                    .points(plugin.lag().blameBuilders() ? points : 0)
                    .details(details + " | last builder nearby: " + b.name());
        } else {
            // Without a known builder the detection is still recorded, but under "unknown" and
            // with 0 points.
            d.player("unknown", null).points(0);
        }
        flag(d);
    }

    /** Periodic state trim. Stateless checks leave this alone. */
    public void purge(long now) {}
}
