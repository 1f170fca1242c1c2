package com.ixvenix.guard.compat;

import org.bukkit.Bukkit;

/**
 * Çalışma zamanı sürüm/ortam tespiti: Bukkit sürüm dizgesinden minor/patch
 * sürümünü ve Paper sunucusu olup olmadığını çıkarır.
 */
public final class V {

    /** Minor sürüm. 1.18.x → 18. Ana sürüm 1'den büyükse 99. */
    public static final int MINOR;

    /** patch sürümü (1.8.9 → 9). */
    public static final int PATCH;

    /** Sonek olmadan sürüm dizgesi ("1.18.2"). */
    public static final String TEXT;

    /** Paper sunucusu mu (herhangi bir Paper belirteci). */
    public static final boolean PAPER;

    static {
        String bukkit = Bukkit.getBukkitVersion(); // "1.18.2-R0.1-SNAPSHOT"
        int dash = bukkit.indexOf('-');
        // Drops everything from the first dash. For example, "1.18.2-R0.1-SNAPSHOT" gives
        // "1.18.2". With no dash, the whole string is kept.
        TEXT = dash > 0 ? bukkit.substring(0, dash) : bukkit;

        String[] parts = TEXT.split("\\.");
        // Unparseable parts fall back to 1.8.0.
        int major = 1, minor = 8, patch = 0;
        try { major = Integer.parseInt(parts[0]); } catch (Exception ignored) {}
        try { minor = Integer.parseInt(parts[1]); } catch (Exception ignored) {}

        // 1.x dışındaki ana sürümler en yeni kabul edilir.
        if (major > 1) minor = 99;

        // A two-part version such as "1.20" gives PATCH 0.
        try { patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0; } catch (Exception ignored) {}
        MINOR = minor;
        PATCH = patch;
        // Any one of these class names, from different server generations, marks a Paper server.
        PAPER = has("com.destroystokyo.paper.PaperConfig")
                || has("io.papermc.paper.configuration.Configuration")
                || has("org.github.paperspigot.PaperSpigotConfig");
    }

    private V() {}

    public static boolean at(int minor) {
        return MINOR >= minor;
    }

    public static boolean at(int minor, int patch) {
        // A higher minor wins regardless of patch. For example, at(18, 2) is true on 1.19.0 and
        // false on 1.18.1.
        return MINOR > minor || (MINOR == minor && PATCH >= patch);
    }

    /** Çalışma zamanında sınıf var mı (sınıfı başlatmadan). */
    public static boolean has(String cls) {
        try {
            // initialize=false, so probing does not run the class's static initializer.
            Class.forName(cls, false, V.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Sınıfın bu ad ve parametrelerle genel yöntemi var mı. */
    public static boolean hasMethod(Class<?> c, String name, Class<?>... args) {
        try {
            c.getMethod(name, args);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
