// Stand-in of the server API for running and testing the plugin: a dispenser that shot a projectile.
package org.bukkit.projectiles;

import org.bukkit.block.Block;

public interface BlockProjectileSource extends ProjectileSource {
    Block getBlock();
}
