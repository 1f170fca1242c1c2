/*
 * Reads and writes YAML files so that a bad file does not stop loading. save writes a ".tmp"
 * sibling, moves it over the target, and then refreshes a ".bak" copy. When load cannot parse a
 * file, it keeps a timestamped copy of it and logs the first line of the error. It then falls back
 * to that ".bak", or else to an empty config. A missing file also yields an empty config.
 */
package com.ixvenix.guard.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class SafeYaml {

    private SafeYaml() {}

    public static YamlConfiguration load(Plugin plugin, File f) {
        YamlConfiguration y = new YamlConfiguration();
        if (!f.isFile()) return y;
        try {
            y.load(f);
            return y;
        } catch (Exception ex) {
            // The millisecond suffix keeps each failed file apart when failures repeat.
            File broken = new File(f.getParentFile(), f.getName() + ".broken-" + System.currentTimeMillis());
            // A failed copy does not stop loading.
            try { Files.copy(f.toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            catch (IOException ignored) {}

            // String.valueOf turns a null message into "null", and only its first line goes in the
            // log.
            String why = String.valueOf(ex.getMessage()).split("\n")[0];
            plugin.getLogger().warning(f.getName() + " could not be read (" + why + "). "
                    + "A copy was kept as " + broken.getName() + ".");

            File bak = new File(f.getParentFile(), f.getName() + ".bak");
            if (bak.isFile()) {
                try {
                    YamlConfiguration b = new YamlConfiguration();
                    b.load(bak);
                    plugin.getLogger().warning("Loaded the last good copy " + bak.getName()
                            + " instead. Nothing was lost except changes made after it.");
                    return b;
                } catch (Exception ignored) {}
            }
            plugin.getLogger().warning("No good backup of " + f.getName() + " was found. "
                    + "Fix or replace it from " + broken.getName() + " and run /bg reload or restart.");
            // load does not throw on a bad file; callers get an empty config.
            return new YamlConfiguration();
        }
    }

    public static void save(YamlConfiguration y, File f) throws IOException {
        // The temp file sits in the same directory, so the move stays on one file system, which
        // ATOMIC_MOVE needs.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        y.save(tmp);
        try {
            Files.move(tmp.toPath(), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailed) {
            // This path runs when the atomic move is refused, and it still replaces the target.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The backup is made only after the move succeeds. If y.save throws first, the target and
        // its backup stay as they were.
        try {
            Files.copy(f.toPath(), new File(f.getParentFile(), f.getName() + ".bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {}
    }
}
