package com.ixvenix.guard.util;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.Sched;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The little bit of state that has to survive a restart: the flag ID counter, and which players
 * have turned alerts off or on. Kept in data.yml, separate from config.yml.
 */
public final class DataStore {
    private final BotchedGuard plugin;
    private final File file;
    private final AtomicInteger flagCounter = new AtomicInteger();
    /**
     * A player is in at most one of the two sets; setAlerts keeps them exclusive.
     */
    private final Set<UUID> alertsOff = ConcurrentHashMap.newKeySet();
    /** Players who explicitly turned alerts on. */
    private final Set<UUID> alertsOn = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean dirty = new AtomicBoolean();

    public DataStore(BotchedGuard plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    public void load() {
        YamlConfiguration y = SafeYaml.load(plugin, file);
        // A missing counter starts at 0, so the first ID issued is 0001.
        flagCounter.set(y.getInt("flag-counter", 0));
        alertsOff.clear();
        alertsOn.clear();
        for (String s : y.getStringList("alerts-off")) parse(s, alertsOff);
        for (String s : y.getStringList("alerts-on")) parse(s, alertsOn);
    }

    private static void parse(String s, Set<UUID> into) {
        // Malformed entries are dropped and disappear from the file at the next write.
        try { into.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) { /* invalid entry; skip */ }
    }

    /** Sequential flag IDs, formatted as at least four hex digits. */
    public String nextFlagId() {
        // For example, 1 gives "0001", 255 gives "00FF", and 70000 gives "11170".
        int n = flagCounter.incrementAndGet();
        dirty.set(true);
        return String.format(Locale.ROOT, "%04X", n);
    }

    /**
     * Personal choice of a player, or null if they never made one, so the configured default applies.
     */
    public Boolean alertPreference(UUID id) {
        // Off is checked first, though setAlerts never leaves a player in both sets.
        if (alertsOff.contains(id)) return false;
        if (alertsOn.contains(id)) return true;
        return null;
    }

    public void setAlerts(UUID id, boolean on) {
        if (on) { alertsOff.remove(id); alertsOn.add(id); } else { alertsOn.remove(id); alertsOff.add(id); }
        dirty.set(true);
    }

    public void saveLater() {
        // Only one async write is queued per dirty period; a change made after the flag clears
        // sets it again for the next call.
        if (dirty.compareAndSet(true, false)) Sched.ASYNC.runNow(plugin, t -> write());
    }

    /**
     * Synchronized so that an async write and a shutdown write never interleave on the file.
     */
    public synchronized void write() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("flag-counter", flagCounter.get());
        List<String> off = new ArrayList<>(), on = new ArrayList<>();
        for (UUID u : alertsOff) off.add(u.toString());
        for (UUID u : alertsOn) on.add(u.toString());
        y.set("alerts-off", off);
        y.set("alerts-on", on);
        try { SafeYaml.save(y, file); }
        catch (IOException e) { plugin.getLogger().log(Level.WARNING, "Could not save data.yml", e); }
    }

    /** Unconditional save for shutdown: the deferred one may have been pending. */
    public void forceSave() { dirty.set(false); write(); }
}
