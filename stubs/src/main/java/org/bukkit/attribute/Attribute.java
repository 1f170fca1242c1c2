// Stand-in of the server API for running and testing the plugin: entity attributes by registry key.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = new Key(NamespacedKey.minecraft("max_health"));
    Attribute ATTACK_DAMAGE = new Key(NamespacedKey.minecraft("attack_damage"));
    Attribute ATTACK_SPEED = new Key(NamespacedKey.minecraft("attack_speed"));
    Attribute MOVEMENT_SPEED = new Key(NamespacedKey.minecraft("movement_speed"));
    Attribute ARMOR = new Key(NamespacedKey.minecraft("armor"));

    /** A registry entry named by its key. */
    record Key(NamespacedKey getKey) implements Attribute {
        @Override public String toString() { return getKey.toString(); }
    }
}
