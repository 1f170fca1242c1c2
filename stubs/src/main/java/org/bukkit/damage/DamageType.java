// Stand-in of the server API for running and testing the plugin: damage types by registry key.
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface DamageType extends Keyed {
    DamageType GENERIC = new Key(NamespacedKey.minecraft("generic"));
    DamageType FALL = new Key(NamespacedKey.minecraft("fall"));
    DamageType IN_FIRE = new Key(NamespacedKey.minecraft("in_fire"));
    DamageType CAMPFIRE = new Key(NamespacedKey.minecraft("campfire"));
    DamageType LAVA = new Key(NamespacedKey.minecraft("lava"));
    DamageType EXPLOSION = new Key(NamespacedKey.minecraft("explosion"));
    DamageType PLAYER_EXPLOSION = new Key(NamespacedKey.minecraft("player_explosion"));
    DamageType PLAYER_ATTACK = new Key(NamespacedKey.minecraft("player_attack"));
    DamageType ARROW = new Key(NamespacedKey.minecraft("arrow"));
    DamageType OUT_OF_WORLD = new Key(NamespacedKey.minecraft("out_of_world"));
    DamageType FALLING_ANVIL = new Key(NamespacedKey.minecraft("falling_anvil"));

    /** A registry entry named by its key. */
    record Key(NamespacedKey getKey) implements DamageType {
        @Override public String toString() { return getKey.toString(); }
    }
}
