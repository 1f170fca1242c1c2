package com.ixvenix.guard.check;

import com.ixvenix.guard.BotchedGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;

/**
 * Registers and manages all {@link Check} listeners.
 */
public final class CheckRegistry {

    private final BotchedGuard plugin;
    private final List<Check> checks = new ArrayList<>();

    public CheckRegistry(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    /**
     * Register a check as both a Bukkit listener and a reloadable component.
     */
    public void register(Check c) {
        // The check is added to the list first, so shutdown still reaches it even if a step below
        // throws.
        checks.add(c);
        Bukkit.getPluginManager().registerEvents(c, plugin);
        try {
            // A failing extras hook is logged, the check stays registered, and reload still runs.
            c.registerExtras();
        } catch (Throwable t) {
            plugin.getLogger().warning("Extra hooks for " + c.getClass().getSimpleName() + " failed: " + t);
        }
        c.reload();
    }

    /**
     * Reload all registered checks.
     */
    public void reloadAll() {
        // There is no per-check catch here, so an exception from one reload skips the checks after
        // it.
        for (Check c : checks) {
            c.reload();
        }
    }

    /**
     * Stop and unregister every check. Safe to call from plugin disable.
     */
    public void shutdown() {
        for (Check c : checks) {
            try {
                c.shutdown();
            } catch (Throwable t) {
                plugin.getLogger().warning("Check shutdown failed: " + t);
            }
            // The check is unregistered even when its shutdown threw. After clear, all() is empty
            // and isImplemented returns false.
            HandlerList.unregisterAll(c);
        }
        checks.clear();
    }

    /**
     * Whether a check backed by this setting has been registered.
     */
    public boolean isImplemented(Setting s) {
        for (Check c : checks) {
            // Settings are compared by reference.
            if (c.setting() == s) {
                return true;
            }
        }
        return false;
    }

    public List<Check> all() {
        // This is a read-only view, not a copy, so it reflects later registrations and the clear
        // in shutdown.
        return Collections.unmodifiableList(checks);
    }
}
