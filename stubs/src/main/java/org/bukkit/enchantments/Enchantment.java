// Stand-in of the server API for running and testing the plugin: enchantments by their registry key.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    /**
     * Only these thirteen exist here, so getByKey and values() miss every other enchantment the
     * server registers.
     */
    public static final Enchantment PROTECTION = of("protection", 4), SHARPNESS = of("sharpness", 5),
            EFFICIENCY = of("efficiency", 5), UNBREAKING = of("unbreaking", 3), FORTUNE = of("fortune", 3),
            SILK_TOUCH = of("silk_touch", 1), LOOTING = of("looting", 3), MENDING = of("mending", 1),
            KNOCKBACK = of("knockback", 2), FIRE_ASPECT = of("fire_aspect", 2), POWER = of("power", 5),
            INFINITY = of("infinity", 1), THORNS = of("thorns", 3);
    private static final Enchantment[] ALL = {PROTECTION, SHARPNESS, EFFICIENCY, UNBREAKING, FORTUNE, SILK_TOUCH, LOOTING,
            MENDING, KNOCKBACK, FIRE_ASPECT, POWER, INFINITY, THORNS};

    private static Enchantment of(String key, int max) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Enchantment() {
            public NamespacedKey getKey() { return k; }
            public int getMaxLevel() { return max; }
        };
    }

    public abstract int getMaxLevel();

    /** Looks the name up as a registry key, so legacy names such as DURABILITY find nothing. */
    public static Enchantment getByName(String name) {
        return name == null ? null : getByKey(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment e : ALL) if (e.getKey().equals(key)) return e;
        return null;
    }

    public static Enchantment[] values() { return ALL.clone(); }

    public String getName() { return getKey().getKey().toUpperCase(Locale.ROOT); }
    @Override public String toString() { return "Enchantment[" + getKey() + "]"; }
}
