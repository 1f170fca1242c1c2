package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Check;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.Ph;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.lag.Attribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Base for the medium and trap checks. Settings live under limits.medium.<key> or
 * limits.traps.<key>; flags are rate limited per key so a repeated action cannot flood staff.
 */
public abstract class MediumCheck extends Check {

    /** Alert key -> wall-clock ms of its last allowed flag. */
    private final Map<String, Long> cooldown = new ConcurrentHashMap<>();

    protected int points;
    protected long cooldownMs;

    protected MediumCheck(BotchedGuard plugin, Setting setting, MediumSystem system) {
        super(plugin, setting);
    }

    /** Points a flag scores when the config names none. */
    protected int defaultPoints() { return 2; }

    /** limits.medium or limits.traps, after the setting's category. */
    private String parent() { return "limits." + setting.category().section(); }

    protected ConfigurationSection section() {
        return plugin.getConfig().getConfigurationSection(parent() + "." + setting.key());
    }

    protected int num(String key, int def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getInt(key, def);
    }

    protected double dbl(String key, double def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getDouble(key, def);
    }

    protected boolean bool(String key, boolean def) {
        ConfigurationSection s = section();
        return s == null ? def : s.getBoolean(key, def);
    }

    protected List<String> list(String key) {
        ConfigurationSection s = section();
        return s == null ? J.list(new String[0]) : s.getStringList(key);
    }

    @Override
    public void reload() {
        points = Math.max(0, num("points", defaultPoints()));
        // One cooldown for the whole category, in seconds.
        cooldownMs = Math.max(0, plugin.getConfig().getInt(parent() + ".flag-cooldown-seconds", 10)) * 1000L;
        cooldown.clear();
        load();
    }

    /** Reads the check's own settings after the shared ones. */
    protected abstract void load();

    /** Periodic state trim; runs off the main thread. Stateless checks leave this alone. */
    public void purge(long now) {}

    /** True if this key may flag again now; records the time when it may. */
    protected boolean cooldownOk(String key) {
        long now = System.currentTimeMillis();
        Long last = cooldown.get(key);
        if (last != null && now - last < cooldownMs) return false;
        cooldown.put(key, now);
        if (cooldown.size() > 5000) {
            cooldown.values().removeIf(t -> now - t > Math.max(cooldownMs, 60_000));
        }
        return true;
    }

    protected void tell(Player p, String key, Ph... ph) {
        if (p != null && p.isOnline()) plugin.messages().send(p, key, ph);
    }

    /** Flags a player once per cooldown for this kind, with the check's points. */
    protected void flagLimited(Player p, String kind, Location at, String details, String action) {
        flagLimited(p, kind, at, details, action, points);
    }

    protected void flagLimited(Player p, String kind, Location at, String details, String action, int pts) {
        if (!cooldownOk(kind + "|" + p.getUniqueId())) return;
        flag(detection().player(p).at(at == null ? p.getLocation() : at)
                .details(details).action(action).points(pts));
    }

    /**
     * A machine with no single culprit: blamed on whoever last built in the chunk, scoring points
     * only when builders are blamed; otherwise recorded under "unknown" with 0 points.
     */
    protected void flagMachine(Location loc, String kind, String details, String action) {
        int cx = loc.getBlockX() >> 4, cz = loc.getBlockZ() >> 4;
        if (!cooldownOk(kind + "|" + loc.getWorld().getName() + "|" + cx + "|" + cz)) return;
        Detection d = detection().at(loc).details(details).action(action);
        Attribution.Builder b = plugin.lag() == null ? null
                : plugin.lag().attribution().find(loc.getWorld(), cx, cz, plugin.lag().attributionMaxAgeMs());
        if (b != null) {
            d.player(b.name(), b.uuid())
                    .points(plugin.lag().blameBuilders() ? points : 0)
                    .details(details + " | last builder nearby: " + b.name());
        } else {
            d.player("unknown", null).points(0);
        }
        flag(d);
    }
}
