// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
    void setShooter(ProjectileSource source);
}
