/*
 * Limits hoppers per chunk in two ways: a placement is refused once the chunk's hopper tile-entity
 * count passes the cap, and inventory item moves are counted per chunk in the inherited window
 * counter. A refused placement messages the player and flags them directly. A transfer overload
 * cancels the move, freezes the chunk and flags whoever attribution finds for the area. While the
 * chunk is frozen, every move whose source inventory lies there is cancelled before it is counted.
 */
package com.ixvenix.guard.lag;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;
import com.ixvenix.guard.config.Messages;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;

/**
 * Hopper overloads: caps how many hoppers a chunk can hold, and how many item transfers
 * inside it may run per window.
 */
public final class HopperOverloadCheck extends LagCheck {

    private int maxHoppers;
    private int maxTransfers;

    public HopperOverloadCheck(BotchedGuard plugin, Setting setting, LagSystem lag) {
        super(plugin, setting, lag);
    }

    @Override
    protected void load() {
        // Read on each reload, after LagCheck has reset the shared counters.
        maxHoppers = num("max-hoppers-per-chunk", 160);
        maxTransfers = num("max-transfers-per-chunk", 6000);
    }

    /** Count this chunk's hopper tile entities; refuse placements past the cap. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (e.getBlockPlaced().getType() != M.HOPPER) return;
        Block b = e.getBlockPlaced();
        World w = b.getWorld();
        if (!enabled(w)) return;
        Chunk c = b.getChunk();
        int n = 0;
        // The hoppers are recounted on every placement, so no state is kept between events and
        // removed hoppers are seen at once.
        for (BlockState x : c.getTileEntities()) {
            if (x.getType() == M.HOPPER) n++;
        }
        if (n <= maxHoppers) return; // n counts INCLUDING this one

        e.setCancelled(true);
        Player p = e.getPlayer();
        // The refused player is always told, even when the flag below is held back by the
        // cooldown.
        plugin.messages().send(p, "lag.chunk-full", Messages.ph("thing", "hoppers"), Messages.ph("limit", maxHoppers));
        long now = System.currentTimeMillis();
        // The cooldown is keyed on the high bits of the player's UUID rather than on the chunk, so
        // one player's repeated attempts flag at most once per cooldown.
        if (cooldownOk(w, p.getUniqueId().getMostSignificantBits(), now)) {
            // Subtracting one reports the hoppers already there: with the default of 160, the
            // first refusal comes at n=161 and is reported as 160.
            flagPlayer(p, b.getLocation(), "tried to place a hopper in a chunk with " + (n - 1) + " hoppers (limit " + maxHoppers + ")",
                    "placement blocked");
        }
    }

    /** Throttle inventory-to-inventory item transfers per chunk. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent e) {
        // The chunk is taken from the source inventory; moves with no resolvable location or world
        // are ignored.
        Location loc = X.invLocation(e.getSource());
        if (loc == null || loc.getWorld() == null) return;
        World w = loc.getWorld();
        if (!enabled(w)) return;
        long now = System.currentTimeMillis();
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        long ck = Keys.chunk(cx, cz);

        if (frozen(w, ck, now)) { // chunk paused: hold the transfers
            e.setCancelled(true);
            return;
        }
        int n = chunkRate.hit(w, ck, now, windowMs, 1);
        // With the default of 6000, the 6001st move in a window cancels and freezes the chunk, and
        // later moves are then caught by the frozen check above.
        if (n <= maxTransfers) return;

        e.setCancelled(true);
        freeze(w, ck, loc.getBlockX(), loc.getBlockZ(), now, "hopper overload");
        if (cooldownOk(w, ck, now)) {
            flagMachine(loc, n + " hopper transfers in one chunk in " + (windowMs / 1000) + "s (limit " + maxTransfers + ")",
                    "hoppers paused in chunk " + cx + "," + cz + " for " + (freezeMs / 1000) + "s");
        }
    }
}
