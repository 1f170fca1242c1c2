/*
 * Gives crash checks shared config access and alert throttling. Each check reads its own
 * subsection limits.crash.<key> through typed getters that fall back to the given default when the
 * section or key is missing. reload() sets the shared points and cooldown, clears the throttle and
 * then calls the subclass's load(). Flags go out through flagPlayer, or through flagLimited, which
 * first asks cooldownOk whether this player and kind may alert again. purge() trims the throttle
 * map as it grows.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Check;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.Ph;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Shared base for crash checks. These read their config from limits.crash, and may be called from
 * network threads, so the alert throttle is concurrent.
 */
public abstract class CrashCheck extends Check {

    protected final CrashSystem system;

    /** Alert key -> wall-clock ms of its last allowed alert. Keys carry a prefix such as "reg|". */
    private final Map<String, Long> cooldown = new ConcurrentHashMap<>();

    protected int points;
    protected long cooldownMs;

    protected CrashCheck(BotchedGuard plugin, Setting setting, CrashSystem system) {
        super(plugin, setting);
        this.system = system;
    }

    protected ConfigurationSection section() {
        // Null when the check has no subsection; every getter below then returns its default.
        return plugin.getConfig().getConfigurationSection("limits.crash." + setting.key());
    }

    protected int num(String key, int def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getInt(key, def);
    }

    /** A size in bytes; takes plain numbers and text like "2 MB" or "512 KB". */
    protected long bytes(String key, long def) {
        ConfigurationSection s = section();
        Object v = s == null ? null : s.get(key);
        // String.valueOf sends a YAML number such as 1048576 and text such as "2 MB" through the
        // same ItemSize.parse, which also receives the default.
        return v == null ? def : ItemSize.parse(String.valueOf(v), def);
    }

    protected boolean bool(String key, boolean def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getBoolean(key, def);
    }

    protected double dbl(String key, double def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getDouble(key, def);
    }

    protected List<String> list(String key) {
        ConfigurationSection s = section();
        // An empty list when the section is missing.
        return s == null ? J.list(new String[0]) : s.getStringList(key);
    }

    @Override
    public void reload() {
        // Negative values clamp to 0. The cooldown is one shared setting for every crash check.
        points = Math.max(0, num("points", 5));
        // Seconds become milliseconds: the default 10 gives 10000.
        cooldownMs = Math.max(0, plugin.getConfig().getInt("limits.crash.flag-cooldown-seconds", 10)) * 1000L;
        // Cleared so old timestamps are not judged against a changed cooldown.
        cooldown.clear();
        // Runs last, so the subclass's load() can already use points and cooldownMs.
        load();
    }

    /** Reads the check's own settings after the shared ones. */
    protected abstract void load();

    /** Periodic state trim; entries older than the cooldown and 60 s are dropped. */
    public void purge(long now) {
        // With a 10 s cooldown, entries idle for over 60 s are removed; with 120 s, only those
        // idle for over 120 s. Purging therefore never lets a key alert early.
        cooldown.values().removeIf(t -> now - t > Math.max(cooldownMs, 60_000L));
    }

    /** True if this key may be alerted again. Atomic per key, as network threads call it too. */
    protected boolean cooldownOk(String key) {
        long now = System.currentTimeMillis();
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] ok = {false};
        // A refused attempt keeps the stored time, so a steady stream still alerts once a window.
        cooldown.compute(key, (k, last) -> {
            // With cooldownMs 10000 and a last alert at 0, a try at 4000 is refused and one at
            // 10000 passes. A cooldown of 0 lets every call through.
            if (last != null && now - last < cooldownMs) return last;
            ok[0] = true;
            return now;
        });
        return ok[0];
    }

    protected void tell(Player p, String key, Ph... ph) {
        // Null or offline players are skipped silently.
        if (p != null && p.isOnline()) plugin.messages().send(p, key, ph);
    }

    protected void flagPlayer(Player p, Location loc, String details, String action) {
        flagPlayer(p, loc, details, action, points);
    }

    protected void flagPlayer(Player p, Location loc, String details, String action, int points) {
        flag(detection().player(p).at(loc).details(details).action(action).points(points));
    }

    /** A repeated limit hit: flagged at most once per cooldown for this player and kind. */
    protected void flagLimited(Player p, String kind, Location loc, String details, String action) {
        // The key joins kind and UUID, so each kind has its own window for each player.
        if (cooldownOk(kind + "|" + p.getUniqueId())) flagPlayer(p, loc, details, action);
    }
}
