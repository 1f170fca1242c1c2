// Stand-in of the server API for running and testing the plugin: what dealt a hit and who is behind it.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public interface DamageSource {
    DamageType getDamageType();
    Entity getCausingEntity();
    Entity getDirectEntity();
}
