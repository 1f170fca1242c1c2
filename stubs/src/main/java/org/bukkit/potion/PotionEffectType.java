// Stand-in of the server API for running and testing the plugin: kinds of potion effect.
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    public static final PotionEffectType SPEED = of("speed"), SLOWNESS = of("slowness"), HASTE = of("haste"),
            STRENGTH = of("strength"), INSTANT_HEALTH = of("instant_health"), JUMP_BOOST = of("jump_boost"),
            REGENERATION = of("regeneration"), RESISTANCE = of("resistance"), FIRE_RESISTANCE = of("fire_resistance"),
            INVISIBILITY = of("invisibility"), NIGHT_VISION = of("night_vision"), POISON = of("poison"),
            WITHER = of("wither"), ABSORPTION = of("absorption"), LEVITATION = of("levitation");

    private static PotionEffectType of(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new PotionEffectType() { public NamespacedKey getKey() { return k; } };
    }

    public String getName() { return getKey().getKey().toUpperCase(Locale.ROOT); }
    @Override public String toString() { return "PotionEffectType[" + getKey() + "]"; }
}
