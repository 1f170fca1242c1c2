package com.ixvenix.guard.config;

import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Whole configs written for one kind of server, from a survival smp down to a
 * hardcore anarchy box.
 *
 * <p>Each preset only names the settings it changes; every other setting keeps
 * its default.
 *
 * <p>Keys are setting paths; unknown paths fail loudly at class load.
 */
public final class Presets {

    /** A named config, as a map of setting path to enabled. */
    public record Preset(String name, String display, String description, Map<String, Boolean> changes) {

        /** The value this preset writes for one setting. */
        public boolean value(Setting s) {
            Boolean v = changes.get(s.path());
            // A setting the preset doesn't name takes its own default, so leaving a key out is not
            // the same as mapping it to false.
            return v != null ? v : s.defaultOn();
        }

    }

    /**
     * Must stay above the static block: initializers run in textual order, so declared below it
     * this map would still be null when add() runs.
     */
    private static final Map<String, Preset> PRESETS = new LinkedHashMap<>();

    static {
        // The defaults, unchanged.
        add("survival", "Survival / SMP",
            "The BotchedGuard defaults. Every protection on, player traps allowed.",
            Map.of());

        // Every setting in the trap category is set on, so nobody can trap
        // another player.
        add("peaceful", "Peaceful / Towny / Roleplay",
            "Every protection on, and every trap setting on, so nobody can trap or grief other players.",
            all(Category.TRAP, true));

        Map<String, Boolean> sky = new LinkedHashMap<>();
        sky.put("traps.void-traps", true);
        sky.put("traps.lava-traps", true);
        sky.put("traps.piston-traps", true);
        sky.put("medium.nether-roof", false);
        add("skyblock", "Skyblock / Oneblock",
            "Every protection on. Visitors can't be knocked, pushed or burned off an island. Nether roof rule off.",
            sky);

        Map<String, Boolean> creative = all(Category.DUPE, false);
        creative.put("lag.rapid-chunk-loading", false);
        creative.put("medium.nether-roof", false);
        add("creative", "Creative / Plots / Build",
                "Dupe checks off because items are free. " +
                "Lag and crash protection stay on, including creative crash items.", creative);

        // The puts below run after all(), so they switch these two medium settings back on while
        // the rest of the category stays off.
        Map<String, Boolean> anarchy = all(Category.MEDIUM, false);
        anarchy.put("medium.join-bot-floods", true);
        anarchy.put("medium.chat-command-sign-spam", true);
        add("anarchy", "Anarchy / Hardcore PvP",
                "Only what keeps the server up: dupes, lag machines, crash " +
                "exploits, spam and bot floods. Medium rules and traps off.", anarchy);
    }

    private static void add(String name, String display, String desc, Map<String, Boolean> changes) {
        // This runs inside the static initializer, so an unknown path stops Presets from loading
        // at all.
        for (String k : changes.keySet())
            if (Setting.get(k) == null)
                throw new IllegalStateException("Preset " + name + " names an unknown setting " + k);
        PRESETS.put(name, new Preset(name, display, desc, changes));
    }

    /** Every setting in a category set on or off. */
    private static Map<String, Boolean> all(Category c, boolean on) {
        Map<String, Boolean> m = new LinkedHashMap<>();
        for (Setting s : Setting.of(c)) m.put(s.path(), on);
        return m;
    }

    private Presets() {}

    /** Looks a preset up by name, ignoring case; null if there is none. */
    public static Preset get(String name) {
        // Locale.ROOT keeps lowercasing the same under every default locale, which matters because
        // the registry keys are all lowercase.
        return name == null ? null : PRESETS.get(name.toLowerCase(Locale.ROOT));
    }

    public static List<Preset> all() {
        // The list is a copy, so callers can't change the registry; it keeps the order the presets
        // were added.
        return new ArrayList<>(PRESETS.values());
    }

    public static List<String> names() {
        return new ArrayList<>(PRESETS.keySet());
    }
}
