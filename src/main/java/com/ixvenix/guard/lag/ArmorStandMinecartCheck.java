package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Caps armor stands and minecarts per chunk: placements and spawns past the cap are refused, and
 * the scan thins chunks that are already over it, newest first.
 */
public final class ArmorStandMinecartCheck extends LagCheck implements ChunkScan {

    private static final Set<EntityType> NONE = EnumSet.noneOf(EntityType.class);
    private int maxStands;
    private int maxCarts;
    private final CountCache stands = new CountCache();
    private final CountCache carts = new CountCache();

    public ArmorStandMinecartCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxStands = Math.max(1, num("max-armor-stands-per-chunk", 64));
        maxCarts = Math.max(1, num("max-minecarts-per-chunk", 64));
        stands.clear();
        carts.clear();
    }

    private static boolean of(Entity e, boolean stand) {
        return !e.isDead() && (stand ? e instanceof ArmorStand : e instanceof Minecart);
    }

    private static String name(boolean stand) { return stand ? "armor stands" : "minecarts"; }

    /** Cached count of this kind in the chunk. */
    private int live(Chunk c, boolean stand, long now) {
        return (stand ? stands : carts).get(c, now, () -> {
            int n = 0;
            for (Entity x : c.getEntities()) if (of(x, stand)) n++;
            return n;
        });
    }

    /** A player placing one: refused at the cap, with a message and a flag against them. */
    @Override
    public void registerExtras() {
        X.listen(plugin, this, "org.bukkit.event.entity.EntityPlaceEvent", EventPriority.HIGHEST, true, ev -> {
            Entity en = ((EntityEvent) ev).getEntity();
            boolean stand = en instanceof ArmorStand;
            if ((!stand && !(en instanceof Minecart)) || !(X.call(ev, "getPlayer") instanceof Player p)) return;
            Location loc = en.getLocation();
            World w = loc.getWorld();
            if (!enabled(w)) return;
            long now = System.currentTimeMillis();
            int n = live(loc.getChunk(), stand, now), max = stand ? maxStands : maxCarts;
            if (n < max) return;
            X.cancel(ev);
            plugin.messages().send(p, "lag.chunk-full", Messages.ph("thing", name(stand)), Messages.ph("limit", max));
            if (cooldownOk(w, p.getUniqueId().getMostSignificantBits(), now)) {
                flagPlayer(p, loc, "tried to place one of " + n + " " + name(stand) + " in a chunk (limit " + max + ")",
                        "placement blocked");
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent e) {
        Entity en = e.getEntity();
        boolean stand = en instanceof ArmorStand;
        if (!stand && !(en instanceof Minecart)) return;
        Location loc = e.getLocation();
        World w = loc.getWorld();
        if (!enabled(w)) return;
        long now = System.currentTimeMillis();
        Chunk c = loc.getChunk();
        int n = live(c, stand, now), max = stand ? maxStands : maxCarts;
        if (n < max) {
            (stand ? stands : carts).bump(c, 1);
            return;
        }
        e.setCancelled(true);
        if (cooldownOk(w, Keys.chunk(c.getX(), c.getZ()) ^ (stand ? 0xA5 : 0xC4), now)) {
            flagMachine(loc, n + " " + name(stand) + " in one chunk (limit " + max + ")", "extra " + name(stand) + " blocked");
        }
    }

    @Override
    public void scan(Chunk chunk, Entity[] entities, long now) {
        World w = chunk.getWorld();
        if (!enabled(w)) return;
        thin(w, chunk, entities, true, now);
        thin(w, chunk, entities, false, now);
    }

    private void thin(World w, Chunk chunk, Entity[] entities, boolean stand, long now) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities) if (of(e, stand)) list.add(e);
        int max = stand ? maxStands : maxCarts, removed = 0;
        if (list.size() > max) {
            // Newest first; protected ones and carts holding items are left alone.
            list.sort(Comparator.comparingInt(Entity::getTicksLived));
            int over = list.size() - max;
            for (Entity e : list) {
                if (removed >= over) break;
                if (Protect.isProtected(e, NONE) || e instanceof InventoryHolder) continue;
                e.remove();
                removed++;
            }
        }
        (stand ? stands : carts).set(chunk, list.size() - removed, now);
        if (removed > 0 && cooldownOk(w, Keys.chunk(chunk.getX(), chunk.getZ()) ^ (stand ? 0x5A : 0x4C), now)) {
            flagMachine(list.get(0).getLocation(), list.size() + " " + name(stand) + " in one chunk (limit " + max + ")",
                    removed + " newest " + name(stand) + " removed");
        }
    }

    @Override
    public void purge(long now) {
        super.purge(now);
        stands.purge(now);
        carts.purge(now);
    }
}
