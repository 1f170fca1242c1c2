/*
 * Turns config.yml into typed settings and check toggles that the rest of the plugin reads through
 * getters. load() first parses the file on its own to catch syntax errors, then backfills keys and
 * whole sections from the shipped defaults, and only then hands the live config to applyFrom.
 * applyFrom clears and rebuilds the global and per-world toggle maps and recomputes every clamped
 * number. set() writes a toggle to both the file and the in-memory maps, so it takes effect
 * without a reload. Until load has run, threshold() returns Integer.MAX_VALUE for every level, so
 * levelFor gives NONE.
 */
package com.ixvenix.guard.config;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class GuardConfig {

    /**
     * Declaration order matters: levelFor checks LOW through EXTREME in turn. NONE has no
     * threshold, actions or commands.
     */
    public enum Level { NONE, LOW, MEDIUM, HIGH, EXTREME }

    public enum Action { LOG, ALERT, KICK, JAIL, COMMAND }

    private final BotchedGuard plugin;

    // Global check toggles (key -> enabled).
    private final Map<String, Boolean> global = new ConcurrentHashMap<>();
    // Per-world overrides: world -> (key -> enabled).
    private final Map<String, Map<String, Boolean>> perWorld = new ConcurrentHashMap<>();

    /**
     * Never below 5 seconds after applyFrom.
     */
    private int decayIntervalSeconds;
    private int decayAmount;

    /**
     * Holds no entry for NONE, because applyFrom skips it.
     */
    private final EnumMap<Level, Integer> thresholds = new EnumMap<>(Level.class);
    private final EnumMap<Level, List<Action>> actions = new EnumMap<>(Level.class);
    private final EnumMap<Level, List<String>> levelCommands = new EnumMap<>(Level.class);
    private String kickMessage;

    private boolean logConsole;
    private boolean logDaily;
    private boolean logDupes;
    private boolean logJail;
    private boolean logJson;
    private int compressAfterDays;
    private int deleteAfterDays;
    private String timezone;

    private boolean alertsInGame;
    private boolean alertsDefaultOn;
    private int alertCooldownSeconds;
    private int recentFlagLimit;

    /**
     * Decides what a broken file does: on the first load the plugin falls back to the plugin
     * config, and on later loads the values already running stay.
     */
    private boolean loadedOnce;

    public GuardConfig(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (file.exists()) {
            // Validate the file BEFORE any in-memory paths load it. A typo here (a tab, or a
            // wrong indent) must not get past /bg reload and silently leave the server running with
            // the built-in defaults; keep the last good values and say so out loud instead.
            try {
                // Parses into a throwaway object only to see whether it throws. The plugin's own
                // config is not touched until the file parses.
                new YamlConfiguration().load(file);
            } catch (Exception ex) {
                plugin.getLogger().severe("config.yml has a mistake and was NOT loaded: " + ex.getMessage());
                plugin.getLogger().severe(loadedOnce
                        ? "Keeping the settings that were already running. Fix the file and run /bg reload."
                        : "Running with default settings until the file is fixed. Your file was not changed.");
                if (loadedOnce) return;
                // First load with a broken file: the values come from whatever plugin.getConfig()
                // gives after the reload, and each getter's fallback covers missing keys.
                plugin.reloadConfig();
                applyFrom(plugin.getConfig());
                loadedOnce = true;
                return;
            }
        }
        plugin.reloadConfig();
        FileConfiguration c = plugin.getConfig();

        // Backfill keys missing from an older config.yml, so an update doesn't force a fresh
        // config or leave new settings blank; keep everything else as it is.
        int changed = 0;
        // Every Setting missing under "checks." is written with its defaultOn value. Keys that
        // already exist, even false ones, are left alone.
        for (Setting s : Setting.all()) {
            String p = "checks." + s.path();
            if (!c.isSet(p)) { c.set(p, s.defaultOn()); changed++; }
        }
        // Top-level tuning maps added in updates (limits, jail …) that aren't enumerated above.
        Configuration defs = c.getDefaults();
        if (defs != null) {
            for (String top : new String[]{"limits", "jail"}) {
                if (defs.isConfigurationSection(top)) {
                    // Deep keys include section nodes, so the test below copies only leaves. For
                    // example, an unset limits.a.b is copied, but the section limits.a is not.
                    for (String k : defs.getConfigurationSection(top).getKeys(true)) {
                        String p = top + "." + k;
                        if (!defs.isConfigurationSection(p) && !c.isSet(p)) { c.set(p, defs.get(p)); changed++; }
                    }
                }
            }
        }
        // Whole sections added in updates (discord …). Backfill the section straight from
        // the shipped defaults so the new option is findable in config.yml without a manual
        // copy-paste; the user's own edits are never overwritten.
        for (String top : new String[]{"discord"}) {
            // get(top, null) ignores defaults, so only a section absent from the user's own file
            // counts as missing.
            if (c.get(top, null) == null && file != null && file.exists()) {
                // Pending backfilled keys are saved first, because reloadConfig below rereads the
                // file from disk and would drop unsaved in-memory changes. Resetting changed stops
                // a second save.
                if (changed > 0) { plugin.saveConfig(); changed = 0; }
                String block = defaultSection(top);
                if (block != null) {
                    try {
                        // Appending raw text keeps the shipped comments, which set() and
                        // saveConfig() would not carry over.
                        J.writeString(file.toPath(), "\n" + block, StandardOpenOption.APPEND);
                        plugin.getLogger().info("Added the new " + top + " section to config.yml from this update.");
                        plugin.reloadConfig();
                        // The reload replaces the config object, so c is fetched again before
                        // applyFrom.
                        c = plugin.getConfig();
                    } catch (IOException ex) {
                        plugin.getLogger().warning("Couldn't add the " + top + " section to config.yml: " + ex.getMessage());
                    }
                }
            }
        }
        if (changed > 0) {
            plugin.saveConfig();
            plugin.getLogger().info("Added " + changed + " new setting(s) to config.yml from this update.");
        }

        applyFrom(c);
        loadedOnce = true;
    }

    /** The shipped config.yml's copy of one top-level section, comments included, as yaml text. */
    private String defaultSection(String top) {
        // Returns null when the jar has no config.yml, the header is not found or reading fails.
        // In each of these cases load() appends nothing.
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) return null;
            // Line endings are normalised so the "\n"-based searches below also work on CRLF
            // files.
            String all = new String(J.readAll(in), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
            // The section header sits at column zero; comments above it belong with it.
            int key = all.indexOf("\n" + top + ":\n");
            if (key < 0) return null;
            int start = key + 1;
            while (start > 0) {
                // start - 1 is the newline that ends the previous line, so searching from start -
                // 2 finds that line's start; -1 + 1 gives 0 at the top of the file.
                int prev = all.lastIndexOf('\n', start - 2) + 1;
                String line = all.substring(prev, start - 1);
                // Steps back over consecutive "#" lines directly above the header. A blank or
                // non-comment line stops the walk.
                if (line.startsWith("#")) { start = prev; continue; }
                break;
            }
            // The section body runs to the next top-level key, a "# ----" banner, or end of file.
            int end = all.indexOf('\n', key + 1) + 1;
            while (end > 0 && end < all.length()) {
                int nl = all.indexOf('\n', end);
                String line = all.substring(end, nl < 0 ? all.length() : nl);
                // && binds tighter than ||: blank lines, indented lines and "#" lines other than
                // "# ----" banners extend the section. A line that is not blank, not indented and
                // not such a comment ends it.
                if (line.isEmpty() || line.startsWith(" ") || line.startsWith("#") && !line.startsWith("# ----")) {
                    end = nl < 0 ? all.length() : nl + 1;
                    continue;
                }
                break;
            }
            // The slice is passed to J.stripTrailing and a single newline is appended.
            return J.stripTrailing(all.substring(start, end)) + "\n";
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Rebuilds all state from c, so values missing from the file return to their in-code defaults
     * rather than staying as they were.
     */
    private void applyFrom(FileConfiguration c) {
        global.clear();
        for (Setting s : Setting.all()) {
            global.put(s.path(), c.getBoolean("checks." + s.path(), s.defaultOn()));
        }

        perWorld.clear();
        ConfigurationSection wo = c.getConfigurationSection("world-overrides");
        if (wo != null) {
            for (String world : wo.getKeys(false)) {
                ConfigurationSection ws = wo.getConfigurationSection(world);
                if (ws == null) continue;
                Map<String, Boolean> m = new HashMap<>();
                // Deep keys let nested paths reach Setting.get. Non-boolean values and section
                // nodes fail isBoolean and are skipped without a warning.
                for (String k : ws.getKeys(true)) {
                    if (ws.isBoolean(k)) {
                        Setting s = Setting.get(k);
                        // Stored under the setting's path rather than the key as typed.
                        if (s != null) m.put(s.path(), ws.getBoolean(k));
                        else plugin.getLogger().warning("Unknown setting in world-overrides." + world + ": " + k);
                    }
                }
                perWorld.put(world.toLowerCase(Locale.ROOT), m);
            }
        }

        // Example: 0 or 3 becomes 5, and 60 stays 60.
        decayIntervalSeconds = Math.max(5, c.getInt("violations.decay.interval-seconds", 60));
        decayAmount = Math.max(0, c.getInt("violations.decay.amount", 1));

        thresholds.clear();
        actions.clear();
        levelCommands.clear();
        for (Level l : Level.values()) {
            // Skipping NONE means threshold(NONE) falls back to Integer.MAX_VALUE.
            if (l == Level.NONE) continue;
            String n = l.name().toLowerCase(Locale.ROOT);
            thresholds.put(l, c.getInt("violations.levels." + n, defaultThreshold(l)));
            List<Action> list = new ArrayList<>();
            for (String a : c.getStringList("violations.actions." + n)) {
                // Trimmed and case-insensitive, so " kick " becomes KICK. Unknown names are logged
                // and dropped, and the other entries are kept.
                try { list.add(Action.valueOf(a.trim().toUpperCase(Locale.ROOT))); }
                catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Unknown action '" + a + "' in violations.actions." + n);
                }
            }
            actions.put(l, list);
            levelCommands.put(l, c.getStringList("violations.commands." + n));
        }
        kickMessage = c.getString("violations.kick-message", "<red>Kicked by BotchedGuard: <reason>");

        logConsole = c.getBoolean("logging.console", true);
        logDaily = c.getBoolean("logging.daily-file", true);
        logDupes = c.getBoolean("logging.dupes-file", true);
        logJail = c.getBoolean("logging.jail-file", true);
        logJson = c.getBoolean("logging.json-file", false);
        compressAfterDays = Math.max(1, c.getInt("logging.compress-after-days", 7));
        // Deletion never comes before compression: with compress 10 and delete 3, delete becomes
        // 10.
        deleteAfterDays = Math.max(compressAfterDays, c.getInt("logging.delete-after-days", 90));
        timezone = c.getString("logging.timezone", "system");

        alertsInGame = c.getBoolean("alerts.in-game", true);
        alertsDefaultOn = c.getBoolean("alerts.default-on-for-staff", true);
        alertCooldownSeconds = Math.max(0, c.getInt("alerts.cooldown-seconds", 3));
        // Never below 50 entries.
        recentFlagLimit = Math.max(50, c.getInt("alerts.recent-flags-kept", 1000));
    }

    /**
     * Used only when a level's key is missing from the file. The 0 branch is only reached for
     * NONE, which applyFrom never passes.
     */
    private static int defaultThreshold(Level l) {
        switch (l) {
            case LOW: return 5;
            case MEDIUM: return 15;
            case HIGH: return 30;
            case EXTREME: return 50;
            default: return 0;
        }
    }

    // --- check toggles --------------------------------------------------------

    /** Whether the check is active for the given world (world override, else global, else default). */
    public boolean enabled(Setting s, World world) {
        // A world override wins even when it is false. With a null world, or no override for this
        // world, the global value is used.
        if (world != null) {
            Map<String, Boolean> m = perWorld.get(world.getName().toLowerCase(Locale.ROOT));
            if (m != null) {
                Boolean b = m.get(s.path());
                if (b != null) return b;
            }
        }
        return global.getOrDefault(s.path(), s.defaultOn());
    }

    /**
     * Ignores world overrides entirely.
     */
    public boolean enabledGlobal(Setting s) {
        return global.getOrDefault(s.path(), s.defaultOn());
    }

    /** The per-world override for a check, or null if it falls back to the global setting. */
    public Boolean worldOverride(Setting s, String world) {
        // world must not be null. The lookup lowercases it to match the stored keys.
        Map<String, Boolean> m = perWorld.get(world.toLowerCase(Locale.ROOT));
        return m == null ? null : m.get(s.path());
    }

    /** Persist a check toggle. world == null => global; otherwise world override. value == null clears the override. */
    public void set(Setting s, String world, Boolean value) {
        FileConfiguration c = plugin.getConfig();
        if (world == null) {
            c.set("checks." + s.path(), value);
            global.put(s.path(), value);
        } else {
            // The file path keeps the world name as given, while the map key is lowercased. A null
            // value removes the path from the file as well as the override from the map.
            c.set("world-overrides." + world + "." + s.path(), value);
            Map<String, Boolean> m = perWorld.computeIfAbsent(world.toLowerCase(Locale.ROOT), k -> new HashMap<>());
            if (value == null) m.remove(s.path()); else m.put(s.path(), value);
        }
        // Writes the whole config on every call.
        plugin.saveConfig();
    }

    public int countEnabled(Category c) {
        int n = 0;
        // Counts global toggles only, so a check enabled just in one world is not counted.
        for (Setting s : Setting.of(c)) if (enabledGlobal(s)) n++;
        return n;
    }

    // --- violations -----------------------------------------------------------

    public int decayIntervalSeconds() { return decayIntervalSeconds; }
    public int decayAmount() { return decayAmount; }
    /**
     * Levels without a loaded threshold return Integer.MAX_VALUE, which no point total reaches.
     */
    public int threshold(Level l) { return thresholds.getOrDefault(l, Integer.MAX_VALUE); }
    public List<Action> actions(Level l) { return actions.getOrDefault(l, J.list()); }
    public List<String> levelCommands(Level l) { return levelCommands.getOrDefault(l, J.list()); }
    public String kickMessage() { return kickMessage; }

    // --- logging --------------------------------------------------------------

    public boolean logConsole() { return logConsole; }
    public boolean logDaily() { return logDaily; }
    public boolean logDupes() { return logDupes; }
    public boolean logJail() { return logJail; }
    public boolean logJson() { return logJson; }
    public int compressAfterDays() { return compressAfterDays; }
    public int deleteAfterDays() { return deleteAfterDays; }
    public String timezone() { return timezone; }

    // --- alerts ---------------------------------------------------------------

    public boolean alertsInGame() { return alertsInGame; }
    public boolean alertsDefaultOn() { return alertsDefaultOn; }
    public int alertCooldownSeconds() { return alertCooldownSeconds; }
    public int recentFlagLimit() { return recentFlagLimit; }

    public Level levelFor(int points) {
        Level result = Level.NONE;
        // There is no early break, so the last level whose threshold is met wins. Example with
        // 5/15/30/50: 20 points gives MEDIUM, and 4 points gives NONE.
        for (Level l : new Level[]{Level.LOW, Level.MEDIUM, Level.HIGH, Level.EXTREME}) {
            if (points >= threshold(l)) result = l;
        }
        return result;
    }
}
