/*
 * Villager breeding is checked in two places: the breed event, subscribed by class name, and
 * spawns with the BREEDING reason. Both go through full(), and either of them cancels when full()
 * gives a reason. The limits come from load(). The radius is bounded so the nearby lookup stays
 * within 8 to 48 blocks.
 */
package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityEvent;

/**
 * Stops villager breeding once a chunk or the surrounding radius holds too
 * many villagers.
 */
public final class VillagerFloodCheck extends MediumCheck {

    private int maxNearby, radius, maxPerChunk;

    public VillagerFloodCheck(BotchedGuard plugin, MediumSystem system) {
        super(plugin, Setting.get("villager-floods"), system);
    }

    @Override
    protected void load() {
        maxNearby = num("max-villagers-nearby", 60);
        // Clamped to 8..48: a configured 100 becomes 48, and a configured 4 becomes 8.
        radius = Math.max(8, Math.min(48, num("radius", 32)));
        maxPerChunk = num("max-villagers-per-chunk", 30);
    }

    /**
     * The chunk count is taken first. The radius lookup only runs when the chunk is below its
     * limit. Dead villagers are skipped in the chunk count.
     */
    private String full(Location loc) {
        int chunk = 0;
        for (Entity en : loc.getChunk().getEntities())
            if (en instanceof Villager && !en.isDead()) chunk++;
        if (chunk >= maxPerChunk)
            return chunk + " villagers in one chunk (limit " + maxPerChunk + ")";
        // Only the size of the returned collection is used, compared against maxNearby.
        int near = X.nearby(loc, Villager.class, radius).size();
        if (near >= maxNearby)
            return near + " villagers within " + radius + " blocks (limit " + maxNearby + ")";
        return null;
    }

    @Override
    public void registerExtras() {
        // EntityBreedEvent is subscribed by class name.
        X.listen(plugin, this, "org.bukkit.event.entity.EntityBreedEvent",
                EventPriority.HIGH, true, ev -> onBreed((EntityEvent) ev));
    }

    /**
     * Events for other entity types pass untouched. On a refusal the event is cancelled and
     * reported without a player.
     */
    private void onBreed(EntityEvent e) {
        if (e.getEntityType() != EntityType.VILLAGER
                || !enabled(e.getEntity().getWorld())) return;
        String why = full(e.getEntity().getLocation());
        if (why == null) return;
        X.cancel(e);
        flagMachine(e.getEntity().getLocation(), "breed",
                "villager breeding stopped: " + why, "breeding blocked");
    }

    /** Also stops villagers spawned by breeding. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        // Only villagers born from breeding are checked; other villager spawns are never limited
        // here.
        if (e.getEntityType() != EntityType.VILLAGER
                || e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.BREEDING) return;
        if (!enabled(e.getLocation().getWorld())) return;
        String why = full(e.getLocation());
        if (why == null) return;
        e.setCancelled(true);
        flagMachine(e.getLocation(), "breed", "villager breeding stopped: " + why, "breeding blocked");
    }
}
