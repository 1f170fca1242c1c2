// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    EntityEquipment getEquipment();
    double getEyeHeight();
    Location getEyeLocation();
    void setHealth(double health);
    boolean isLeashed();
    boolean isGliding();
    void setGliding(boolean gliding);
    void setCollidable(boolean collidable);
}
