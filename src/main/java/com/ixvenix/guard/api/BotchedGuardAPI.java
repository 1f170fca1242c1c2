package com.ixvenix.guard.api;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;

import org.bukkit.World;

/**
 * Public API surface for other plugins.
 */
public final class BotchedGuardAPI {

    private BotchedGuardAPI() {}

    /**
     * Runs through the plugin's flag pipeline, the same path a check's own flag call uses.
     */
    public static Flag flag(Detection detection) {
        return BotchedGuard.get().flags().submit(detection);
    }

    /**
     * Accepts a full path such as "dupes.book-dupes" or a bare key such as "book-dupes", in any
     * case.
     */
    public static boolean isEnabled(String settingPath, World world) {
        Setting s = Setting.get(settingPath);
        // An unknown or null path gives false instead of reaching the config.
        return s != null && BotchedGuard.get().guardConfig().enabled(s, world);
    }
}
