// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }

    public SpawnReason getSpawnReason() { return spawnReason; }

    /**
     * Only four reasons exist here; Bukkit's enum has many more, such as NATURAL.
     */
    public enum SpawnReason {
        SPAWNER_EGG, DISPENSE_EGG, BREEDING, CUSTOM
    }
}
