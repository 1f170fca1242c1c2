/*
 * Guards against dropped-item floods in two ways. onSpawn counts item spawns per chunk and cancels
 * those past the rate limit without freezing the chunk. scan, given the chunk's entities, deletes
 * the oldest item stacks until at most maxItems remain. Both paths flag through flagMachine, each
 * with its own cooldown key.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.ItemSpawnEvent;

/** Caps dropped items per chunk: both the drop rate and the number lying around. */
public final class ItemFloodCheck extends LagCheck implements ChunkScan {

    private int maxItems;
    private int maxSpawns;

    public ItemFloodCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        maxItems = num("max-items-per-chunk", 500);
        maxSpawns = num("max-spawns-per-chunk", 1500);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSpawn(ItemSpawnEvent e) {
        Location loc = e.getLocation();
        World w = loc.getWorld();
        if (!enabled(w)) return;
        long now = System.currentTimeMillis();
        long ck = Keys.chunk(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
        int n = chunkRate.hit(w, ck, now, windowMs, 1);
        // With the default of 1500, each spawn past the 1500th in a window is cancelled, and no
        // freeze is set.
        if (n <= maxSpawns) return;
        e.setCancelled(true);
        if (cooldownOk(w, ck, now)) {
            flagMachine(loc, n + " items dropped in one chunk in " + (windowMs / 1000) + "s (limit " + maxSpawns + ")",
                    "extra item drops blocked");
        }
    }

    @Override
    public void scan(Chunk chunk, Entity[] entities, long now) {
        World w = chunk.getWorld();
        if (!enabled(w)) return;
        List<Item> items = new ArrayList<>();
        for (Entity e : entities) {
            // Items already marked dead are left out, so they are neither counted nor removed a
            // second time.
            if (e instanceof Item && !e.isDead()) {
                items.add((Item) e);
            }
        }
        if (items.size() <= maxItems) return;
        // sort by ticks lived, descending, so the oldest stacks are removed first
        items.sort(Comparator.comparingInt(Entity::getTicksLived).reversed());

        // Example: 520 live stacks with a limit of 500 gives over=20, so the 20 longest-lived
        // stacks are removed.
        int over = items.size() - maxItems;
        int amount = 0;
        for (int i = 0; i < over; i++) {
            // This sums the item counts inside the removed stacks, not the number of stacks.
            amount += items.get(i).getItemStack().getAmount();
            items.get(i).remove();
        }
        // XOR with a nonzero constant always changes the key, so this cooldown entry stays
        // separate from the one onSpawn uses for the same chunk.
        if (cooldownOk(w, Keys.chunk(chunk.getX(), chunk.getZ()) ^ 0x99, now)) {
            flagMachine(items.get(items.size() - 1).getLocation(),
                    items.size() + " dropped item stacks in one chunk (limit " + maxItems + ")",
                    over + " oldest stacks removed (" + amount + " items)");
        }
    }
}
