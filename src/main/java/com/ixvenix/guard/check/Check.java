package com.ixvenix.guard.check;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.flag.Detection;
import com.ixvenix.guard.flag.Flag;

import org.bukkit.World;
import org.bukkit.event.Listener;

/**
 * Base class for a single detection check. Concrete checks are Bukkit
 * {@link Listener}s registered by the {@link CheckRegistry}. They submit a
 * {@link Detection} to the flag manager.
 */
public abstract class Check implements Listener {

    /**
     * The registry calls registerEvents, then registerExtras, then reload, so registerExtras runs
     * before the thresholds are first loaded. Exceptions from registerExtras or shutdown are
     * caught and logged by the registry. Exceptions from reload are not caught.
     */
    protected final BotchedGuard plugin;
    protected final Setting setting;

    protected Check(BotchedGuard plugin, Setting setting) {
        this.plugin = plugin;
        this.setting = setting;
    }

    public Setting setting() {
        return setting;
    }

    /**
     * Whether this check is enabled for the given world.
     */
    protected boolean enabled(World world) {
        // The decision is made per world, so the same check can be on in one world and off in
        // another.
        return plugin.guardConfig().enabled(setting, world);
    }

    /**
     * Create a new detection pre-filled from this check's setting.
     */
    protected Detection detection() {
        return Detection.of(setting);
    }

    /**
     * Submit a detection to the flag manager and return the resulting flag.
     */
    protected Flag flag(Detection d) {
        return plugin.flags().submit(d);
    }

    /**
     * Reload thresholds from config. Called on registration and on plugin reload.
     */
    public void reload() {}

    /**
     * Release scheduled tasks or external listeners owned by this check. Normal
     * Bukkit listeners are unregistered by the registry.
     */
    public void shutdown() {}

    /**
     * Register hooks that are not plain Bukkit listeners. Called right after
     * the check has been registered as a listener.
     */
    public void registerExtras() {}
}
