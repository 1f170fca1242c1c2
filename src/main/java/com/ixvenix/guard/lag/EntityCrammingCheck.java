package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Mobs crammed into one spot: thins any block holding more mobs than the limit, and refuses new
 * mobs in a chunk that is already full of them. Protected mobs are never removed.
 */
public final class EntityCrammingCheck extends LagCheck implements ChunkScan {

    private int maxPerBlock;
    private int maxPerChunk;
    private Set<EntityType> protectedTypes = EnumSet.noneOf(EntityType.class);
    private final CountCache live = new CountCache();

    public EntityCrammingCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxPerBlock = Math.max(1, num("max-mobs-per-block", 40));
        maxPerChunk = Math.max(1, num("max-mobs-per-chunk", 300));
        ConfigurationSection s = section();
        List<String> names = s != null && s.contains("protected-types") ? s.getStringList("protected-types") : J.list("VILLAGER");
        Set<EntityType> types = EnumSet.noneOf(EntityType.class);
        for (String n : names) {
            // Unknown names (other versions) are skipped.
            try { types.add(EntityType.valueOf(n.toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) {}
        }
        protectedTypes = types;
        live.clear();
    }

    private static boolean mob(Entity e) {
        return e instanceof LivingEntity && !(e instanceof Player) && !(e instanceof ArmorStand) && !e.isDead();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (!mob(e.getEntity())) return;
        Location loc = e.getLocation();
        World w = loc.getWorld();
        if (!enabled(w)) return;
        long now = System.currentTimeMillis();
        Chunk c = loc.getChunk();
        int n = live.get(c, now, () -> {
            int count = 0;
            for (Entity x : c.getEntities()) if (mob(x)) count++;
            return count;
        });
        if (n < maxPerChunk) {
            live.bump(c, 1);
            return;
        }
        e.setCancelled(true);
        if (cooldownOk(w, Keys.chunk(c.getX(), c.getZ()), now)) {
            flagMachine(loc, n + " mobs in one chunk (limit " + maxPerChunk + ")",
                    e.getEntityType().name().toLowerCase(Locale.ROOT) + " spawn blocked");
        }
    }

    @Override
    public void scan(Chunk chunk, Entity[] entities, long now) {
        World w = chunk.getWorld();
        if (!enabled(w)) return;
        Map<Long, List<Entity>> spots = new HashMap<>();
        int mobs = 0;
        for (Entity e : entities) {
            if (!mob(e)) continue;
            mobs++;
            Location l = e.getLocation();
            spots.computeIfAbsent(Keys.block(l.getBlockX(), l.getBlockY(), l.getBlockZ()), k -> new ArrayList<>()).add(e);
        }
        int removed = 0, worst = 0;
        Location at = null;
        for (List<Entity> spot : spots.values()) {
            if (spot.size() <= maxPerBlock) continue;
            if (spot.size() > worst) { worst = spot.size(); at = spot.get(0).getLocation(); }
            // The youngest mobs go first; protected ones are skipped, so a spot may stay over.
            spot.sort(Comparator.comparingInt(Entity::getTicksLived));
            int over = spot.size() - maxPerBlock;
            for (Entity e : spot) {
                if (over <= 0) break;
                if (Protect.isProtected(e, protectedTypes)) continue;
                e.remove();
                over--;
                removed++;
            }
        }
        live.set(chunk, mobs - removed, now);
        if (removed > 0 && cooldownOk(w, Keys.chunk(chunk.getX(), chunk.getZ()) ^ 0x5C, now)) {
            flagMachine(at, worst + " mobs crammed into one block (limit " + maxPerBlock + ")",
                    removed + " crammed mobs removed");
        }
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        live.purge(now);
    }
}
