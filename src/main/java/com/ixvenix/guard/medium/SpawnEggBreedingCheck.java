/*
 * Limits spawn eggs and breeding per player with two Window counters, and caps how many living
 * mobs of one type a chunk may hold when more arrive from eggs. Egg use is counted at interaction
 * time, whether clicked on a block or on an entity, through overEggs, which both counts and
 * reports. The chunk cap runs separately in onSpawn for both player-used and dispensed egg spawns;
 * it credits a player only when one is within 6 blocks. Breeding is subscribed by event class name
 * in registerExtras and handled in onBreed. purge keeps window history for at least 60 s.
 */
package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Two related blockers:
 *  - Spawn-egg mob spam: a player rapidly using spawn eggs, and a per-chunk cap on
 *    how many mobs of a given type may already be there when more come from eggs
 *    (used by a player or dispensed).
 *  - Breeding spam: a player breeding an unreasonable number of animals.
 */
public final class SpawnEggBreedingCheck extends MediumCheck {

    /**
     * Limits read in load(); the per-player limits block once the count goes strictly above them,
     * and the chunk limit once the count reaches it.
     */
    private int eggsPerWindow, breedsPerWindow, maxEggMobsPerChunk;
    private long eggWindowMs, breedWindowMs;
    private final Window eggs = new Window();
    private final Window breeds = new Window();

    public SpawnEggBreedingCheck(BotchedGuard plugin, MediumSystem sys) {
        super(plugin, Setting.get("spawn-egg-breeding-spam"), sys);
    }

    @Override protected void load() {
        eggsPerWindow = num("max-eggs-per-player", 20);
        eggWindowMs = num("egg-window-seconds", 10) * 1000L;
        breedsPerWindow = num("max-breeds-per-player", 40);
        breedWindowMs = num("breed-window-seconds", 60) * 1000L;
        maxEggMobsPerChunk = num("max-egg-mobs-per-chunk", 40);
    }

    private static boolean isEgg(ItemStack it) {
        // Matches modern names ending in _SPAWN_EGG and the single MONSTER_EGG type; an empty hand
        // gives a null item and returns false.
        return it != null && (it.getType().name().endsWith("_SPAWN_EGG") || it.getType().name().equals("MONSTER_EGG"));
    }

    /* ---- player eggs / dispenser eggs ---- */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUse(PlayerInteractEvent e) {
        // Only eggs right-clicked on a block are counted here; clicks in the air, left clicks and
        // pressure plates are ignored.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || !isEgg(e.getItem())) return;
        if (!enabled(e.getPlayer().getWorld())) return;
        // Action RIGHT_CLICK_BLOCK guarantees a clicked block, so getClickedBlock() is used
        // without a null check.
        if (overEggs(e.getPlayer(), e.getClickedBlock().getLocation())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUseOnEntity(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();
        // Check the item in whichever hand triggered the event.
        ItemStack it = X.offHandEvent(e) ? X.offHand(p.getInventory()) : X.mainHand(p.getInventory());
        if (!isEgg(it) || !enabled(p.getWorld())) return;
        // Eggs used on an entity count toward the same per-player window as eggs used on blocks.
        if (overEggs(p, e.getRightClicked().getLocation())) e.setCancelled(true);
    }

    /**
     * Counts every use, including ones it then blocks; with a limit of 20 in 10 s, the 21st use
     * returns true, and the caller cancels it.
     */
    private boolean overEggs(Player p, Location at) {
        int n = eggs.hit(p.getUniqueId(), System.currentTimeMillis(), eggWindowMs);
        if (n <= eggsPerWindow) return false;
        tell(p, "medium.spawn-eggs");
        flagLimited(p, "eggs", at, "used " + n + " spawn eggs in " + (eggWindowMs / 1000) + "s (limit " + eggsPerWindow + ")", "spawn egg blocked");
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        CreatureSpawnEvent.SpawnReason r = e.getSpawnReason();
        // Only spawns caused by a used or dispensed egg are capped; natural and spawner mobs pass
        // through.
        if (r != CreatureSpawnEvent.SpawnReason.SPAWNER_EGG && r != CreatureSpawnEvent.SpawnReason.DISPENSE_EGG) return;
        if (!enabled(e.getLocation().getWorld())) return;
        EntityType type = e.getEntityType();
        Chunk c = e.getLocation().getChunk();
        int n = 0;
        for (Entity en : c.getEntities())
            if (en.getType() == type && en instanceof LivingEntity && !en.isDead()) n++;
        // Blocks once the existing count reaches the cap: with 40 already present, the next egg
        // spawn is cancelled.
        if (n < maxEggMobsPerChunk) return;
        e.setCancelled(true);

        Player near = null;
        // Takes only the first player listed within 6 blocks, which need not be the player who
        // used the egg.
        for (Player p : X.nearbyPlayers(e.getLocation(), 6.0)) { near = p; break; }
        // Player-used eggs with someone nearby are attributed to that player; dispensed eggs,
        // or eggs with no player nearby, are flagged as a machine.
        if (r == CreatureSpawnEvent.SpawnReason.SPAWNER_EGG && near != null) {
            tell(near, "medium.spawn-eggs");
            flagLimited(near, "eggchunk", e.getLocation(),
                    "chunk already has " + n + " " + type.name().toLowerCase() + " (limit " + maxEggMobsPerChunk + ")", "spawn egg blocked");
        } else {
            // Dispensed eggs always land here, even with players nearby.
            flagMachine(e.getLocation(), "eggchunk", "spawn eggs (dispenser or no player nearby): chunk already has " + n + " " + type.name().toLowerCase() + " (limit " + maxEggMobsPerChunk + ")", "spawn egg blocked");
        }
    }

    /* ---- breeding ---- */

    @Override
    public void registerExtras() {
        // The handler receives each matching event and passes it to onBreed cast to EntityEvent.
        X.listen(plugin, this, "org.bukkit.event.entity.EntityBreedEvent", EventPriority.HIGH, true, ev -> onBreed((org.bukkit.event.entity.EntityEvent) ev));
    }

    private void onBreed(org.bukkit.event.entity.EntityEvent e) {
        // A null breeder, or any breeder that is not a Player, is ignored.
        Object breeder = X.call(e, "getBreeder");
        if (!(breeder instanceof Player)) return;
        Player p = (Player) breeder;
        if (!enabled(e.getEntity().getWorld())) return;
        // Counts each breed by the player; with the default 40 per 60 s, the 41st breed is
        // cancelled.
        int n = breeds.hit(p.getUniqueId(), System.currentTimeMillis(), breedWindowMs);
        if (n <= breedsPerWindow) return;
        X.cancel(e);
        tell(p, "medium.breeding");
        flagLimited(p, "breed", e.getEntity().getLocation(), "bred " + n + " animals in " + (breedWindowMs / 1000) + "s (limit " + breedsPerWindow + ")", "breeding blocked");
    }

    /**
     * History is kept for the longer of the window and 60 s: a 10 s egg window keeps 60 s, and a
     * 120 s breed window keeps 120 s.
     */
    @Override public void purge(long now) { eggs.purge(now, Math.max(eggWindowMs, 60_000)); breeds.purge(now, Math.max(breedWindowMs, 60_000)); }
}
