/*
 * Stores and reads plugin string values on item metadata through one of two reflective back ends.
 * init must run first: it records the plugin and resolves PersistentDataType.STRING and the
 * NamespacedKey constructor. The persistent-data path is used only when that API exists and
 * STRING_TYPE resolved; otherwise values go into the meta's unhandledTags map as NBT string
 * objects under prefixed keys. Reflective lookups are cached in static fields after first use, and
 * the public methods swallow failures, yielding null, false or no change.
 */
package com.ixvenix.guard.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Öğe etiketleri (item tags): eklenti verisini bir öğenin ItemMeta’sına
 * dizgi olarak yazar. İki yol:
 *   PersistentDataContainer varsa → <eklenti adı>:<anahtar> NamespacedKey
 *   yoksa → CraftMetaItem.unhandledTags içine "botchedguard_" önekli NBT dizgisi
 */
public final class Tags {

    /**
     * Set by init; used as the NamespacedKey namespace, for the has comparison and for logging.
     */
    private static Plugin plugin;
    private Tags() {}

    /**
     * Decided once, at class load, from whether the PersistentDataContainer class is present.
     */
    private static final boolean PDC = X.cls("org.bukkit.persistence.PersistentDataContainer") != null;
    /**
     * Stays null if init was never called or failed here, which routes every call to the
     * unhandledTags fallback.
     */
    private static Object STRING_TYPE;     // PersistentDataType.STRING
    private static Constructor<?> KEY;    // NamespacedKey(Plugin, String)
    private static Field UNHANDLED;
    private static Constructor<?> NBT_STRING;
    /**
     * Limits the unavailability warning to a single log line.
     */
    private static boolean broken;

    public static void init(Plugin p) {
        plugin = p;
        try {
            if (PDC) {
                Class<?> type = X.cls("org.bukkit.persistence.PersistentDataType");
                STRING_TYPE = type.getField("STRING").get(null);
                KEY = X.cls("org.bukkit.NamespacedKey").getConstructor(Plugin.class, String.class);
            }
        } catch (Throwable t) {
            // Logged but not rethrown, so a failed init leaves the fields it did not reach null.
            p.getLogger().warning("Item tags (PDC) unavailable: " + t);
        }
    }

    private static Object key(String k) throws Exception {
        return KEY.newInstance(plugin, k);
    }

    private static Map<String, Object> unhandled(ItemMeta m) {
        try {
            if (UNHANDLED == null) {
                Class<?> c = m.getClass();
                while (c != null && !c.getSimpleName().equals("CraftMetaItem")) c = c.getSuperclass();
                if (c == null) return null;
                UNHANDLED = c.getDeclaredField("unhandledTags");
                UNHANDLED.setAccessible(true);
            }
            // Returns the live map, so put and remove edit the item's meta directly.
            return (Map<String, Object>) UNHANDLED.get(m);
        } catch (Throwable t) {
            if (!broken) { broken = true; plugin.getLogger().warning("Item tags unavailable on this version: " + t); }
            return null;
        }
    }

    private static Object nbtString(String v) throws Exception {
        if (NBT_STRING == null) {
            // Maps the versioned CraftBukkit package to the matching server package, e.g.
            // org.bukkit.craftbukkit.<ver> becomes net.minecraft.server.<ver>; if that class is
            // absent, the unversioned net.minecraft.nbt name is tried.
            String pkg = Bukkit.getServer().getClass().getPackage().getName()
                    .replace("org.bukkit.craftbukkit", "net.minecraft.server");
            Class<?> c = X.cls(pkg + ".NBTTagString");
            if (c == null) c = X.cls("net.minecraft.nbt.NBTTagString");
            NBT_STRING = c.getDeclaredConstructor(String.class);
            NBT_STRING.setAccessible(true);
        }
        return NBT_STRING.newInstance(v);
    }

    private static String readNbtString(Object tag) {
        if (tag == null) return null;
        // Returns the first readable non-static String field found, taken as the tag's payload;
        // returns null if there is none.
        for (Field f : tag.getClass().getDeclaredFields()) {
            if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
                try {
                    f.setAccessible(true);
                    return (String) f.get(tag);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    // unhandledTags yolunda kullanılan anahtar.
    private static String nbtKey(String k) {
        return "botchedguard_" + k;
    }

    public static String get(ItemMeta m, String k) {
        if (m == null) return null;
        try {
            if (PDC && STRING_TYPE != null) {
                // The container is reached reflectively, so this class still loads on servers
                // without that API.
                Object pdc = X.call(m, "getPersistentDataContainer");
                Object v = X.call(pdc, "get", new Class[]{X.cls("org.bukkit.NamespacedKey"),
                        X.cls("org.bukkit.persistence.PersistentDataType")}, key(k), STRING_TYPE);
                return v == null ? null : String.valueOf(v);
            }
            Map<String, Object> u = unhandled(m);
            // A missing key yields null from the map, which readNbtString turns into null.
            return u == null ? null : readNbtString(u.get(nbtKey(k)));
        } catch (Throwable t) { return null; }
    }

    public static boolean has(ItemMeta m, String k) {
        if (m == null) return false;
        if (PDC && STRING_TYPE != null) {
            try {
                Object pdc = X.call(m, "getPersistentDataContainer");
                Object keys = X.call(pdc, "getKeys");
                if (keys instanceof Set) {
                    // Keys are compared by their lower-cased namespace:key string form, e.g.
                    // plugin BotchedGuard with key Owner matches botchedguard:owner. Any
                    // reflective failure leaves the answer false, and this branch never consults
                    // unhandledTags.
                    for (Object kObj : (Set<?>) keys)
                        if (kObj.toString().equals(plugin.getName().toLowerCase(Locale.ROOT) + ":" + k.toLowerCase(Locale.ROOT))) return true;
                }
            } catch (Throwable ignored) {}
            return false;
        }
        Map<String, Object> u = unhandled(m);
        return u != null && u.containsKey(nbtKey(k));
    }

    public static void set(ItemMeta m, String k, String v) {
        if (m == null) return;
        try {
            if (PDC && STRING_TYPE != null) {
                Object pdc = X.call(m, "getPersistentDataContainer");
                // Object.class as the value parameter type matches the erased generic signature of
                // set.
                X.call(pdc, "set", new Class[]{X.cls("org.bukkit.NamespacedKey"),
                        X.cls("org.bukkit.persistence.PersistentDataType"), Object.class}, key(k), STRING_TYPE, v);
                return;
            }
            Map<String, Object> u = unhandled(m);
            // The value is wrapped as an NBT string tag and stored only when the map was found.
            if (u != null) u.put(nbtKey(k), nbtString(v));
        } catch (Throwable ignored) {}
    }

    public static void remove(ItemMeta m, String k) {
        if (m == null) return;
        try {
            if (PDC && STRING_TYPE != null) {
                Object pdc = X.call(m, "getPersistentDataContainer");
                X.call(pdc, "remove", new Class[]{X.cls("org.bukkit.NamespacedKey")}, key(k));
                return;
            }
            Map<String, Object> u = unhandled(m);
            if (u != null) u.remove(nbtKey(k));
        } catch (Throwable ignored) {}
    }
}
