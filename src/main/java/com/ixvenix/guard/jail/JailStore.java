/*
 * Keeps jailed players and their pending release actions in two concurrent maps keyed by UUID,
 * loaded from jail.yml and written back in full. Each mutator calls changed, which sets a dirty
 * flag and queues an async task. The first queued task to find the flag set clears it and writes;
 * later ones skip, so a burst of changes gives one write of the latest state. write is
 * synchronized, so a forced save and an async write never overlap.
 */
package com.ixvenix.guard.jail;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.util.SafeYaml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * jail.yml: the jailed players plus the actions still pending for them.
 */
public final class JailStore {

    /** What still has to be done to this player, stored under "pending-actions". */
    public static final class Outbox {
        /**
         * Each field may be null, meaning nothing of that kind is pending.
         */
        public String releaseTo;
        public String returnItems;
        public boolean wipe;
        public List<String> commands = new ArrayList<>();
        public String message;
        public String gameMode;
    }

    private final BotchedGuard plugin;
    private final File file;
    /**
     * Live state read and written from the main and async threads, hence concurrent maps.
     */
    private final Map<UUID, JailRecord> jailed = new ConcurrentHashMap<>();
    private final Map<UUID, Outbox> outbox = new ConcurrentHashMap<>();
    private final AtomicBoolean dirty = new AtomicBoolean();

    public JailStore(BotchedGuard plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "jail.yml");
    }

    /**
     * Both maps are cleared first, so a reload replaces memory with the file rather than merging
     * into it.
     */
    public void load() {
        jailed.clear();
        outbox.clear();
        YamlConfiguration cfg = SafeYaml.load(plugin, file);
        ConfigurationSection sec = cfg.getConfigurationSection("jailed");
        if (sec != null) {
            for (String k : sec.getKeys(false)) {
                try {
                    // A key that is not a UUID throws here and is skipped; a key whose value is
                    // not a section is skipped too.
                    UUID u = UUID.fromString(k);
                    ConfigurationSection s = sec.getConfigurationSection(k);
                    if (s != null) {
                        jailed.put(u, JailRecord.load(u, s));
                    }
                } catch (IllegalArgumentException ignored) {
                            // not a UUID key, skip
                }
            }
        }
        ConfigurationSection ob = cfg.getConfigurationSection("pending-actions");
        if (ob != null) {
            for (String k : ob.getKeys(false)) {
                try {
                    UUID u = UUID.fromString(k);
                    ConfigurationSection s = ob.getConfigurationSection(k);
                    if (s == null) {
                        continue;
                    }
                    Outbox out = new Outbox();
                    // Missing keys load as null or false and an empty command list, matching an
                    // Outbox where nothing of that kind is pending.
                    out.releaseTo = s.getString("release-to", null);
                    out.returnItems = s.getString("return-items", null);
                    out.wipe = s.getBoolean("wipe", false);
                    out.commands = new ArrayList<>(s.getStringList("commands"));
                    out.message = s.getString("message", null);
                    out.gameMode = s.getString("game-mode", null);
                    outbox.put(u, out);
                } catch (IllegalArgumentException ignored) {
                            // not a UUID key, skip
                }
            }
        }
    }

    public JailRecord get(UUID u) {
        return u == null ? null : jailed.get(u);
    }

    public boolean isJailed(UUID u) {
        return u != null && jailed.containsKey(u);
    }

    /**
     * This is the map's live view, so it reflects later puts and removes.
     */
    public Collection<JailRecord> all() {
        return jailed.values();
    }

    public int size() {
        return jailed.size();
    }

    public void put(JailRecord r) {
        jailed.put(r.uuid, r);
        changed();
    }

    /**
     * changed is called even when nothing was removed, which still queues a write.
     */
    public JailRecord remove(UUID u) {
        JailRecord was = jailed.remove(u);
        changed();
        return was;
    }

    /**
     * Only looks; takeOutbox is the call that removes the entry.
     */
    public Outbox outbox(UUID u) {
        return outbox.get(u);
    }

    /**
     * Removes and returns the pending actions; a write is queued only when there was something to
     * remove.
     */
    public Outbox takeOutbox(UUID u) {
        Outbox out = outbox.remove(u);
        if (out != null) {
            changed();
        }
        return out;
    }

    public void putOutbox(UUID u, Outbox out) {
        // If no outbox exists yet, the given object itself is stored; the merge function only runs
        // when one is already present.
        outbox.merge(u, out, (a, b) -> {
            // commands accumulate and "wipe" is ORed; the earlier location,
            // game mode and items are kept, the newer message wins
            Outbox m = new Outbox();
            m.releaseTo = a.releaseTo != null ? a.releaseTo : b.releaseTo;
            m.gameMode = a.gameMode != null ? a.gameMode : b.gameMode;
            m.returnItems = a.returnItems != null ? a.returnItems : b.returnItems;
            m.wipe = a.wipe || b.wipe;
            m.commands.addAll(a.commands);
            m.commands.addAll(b.commands);
            m.message = b.message != null ? b.message : a.message;
            return m;
        });
        changed();
    }

    public void changed() {
        dirty.set(true);
        // While the plugin is disabled no task is queued and the flag stays set until forceSave.
        if (plugin.isEnabled()) {
            Sched.ASYNC.runNow(plugin, t -> {
                // Each task rebuilds the whole file from the maps at the time it runs, so a
                // skipped task loses nothing.
                if (dirty.compareAndSet(true, false)) {
                    write();
                }
            });
        }
    }

    public synchronized void write() {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().header(String.join("\n", J.list(
                "BotchedGuard jail data. Don't edit while the server is running.",
                "Use /bg jail release <player> to let someone out.")));
        for (JailRecord r : jailed.values()) {
            r.save(cfg.createSection("jailed." + r.uuid));
        }
        for (Map.Entry<UUID, Outbox> e : outbox.entrySet()) {
            ConfigurationSection s = cfg.createSection("pending-actions." + e.getKey());
            Outbox o = e.getValue();
            // Setting a null value leaves the key out of the file, and load reads it back as null.
            s.set("release-to", o.releaseTo);
            s.set("return-items", o.returnItems);
            s.set("wipe", o.wipe);
            s.set("commands", o.commands);
            s.set("message", o.message);
            s.set("game-mode", o.gameMode);
        }
        try {
            SafeYaml.save(cfg, file);
        } catch (IOException e) {
            // A failed save is only logged; the flag was already cleared, so the data is written
            // again only on the next change or forceSave.
            plugin.getLogger().log(Level.WARNING, "Could not save jail.yml", e);
        }
    }

    public void forceSave() {
        // Clears the flag so any queued task skips, then writes on the calling thread.
        dirty.set(false);
        write();
    }
}
