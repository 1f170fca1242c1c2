/*
 * Handles items that sit in a crafting grid or on the cursor when a player dies. onDeath counts
 * those items, adds clones of them to the drops, empties the grid and cursor, and stores the
 * counts by player. onRespawn takes that record, compares it with what the player now holds, and
 * removes the overlap through DisconnectDupeCheck.take, giving removed stacks to the jail vault
 * when there is one. late cancels clicks and drags by a player who is dead or offline.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Death dupes: items in the crafting grid or on the cursor at death are moved into the drops, so
 * they cannot also come back to the inventory; any that still do are removed at respawn. Clicks
 * from dead or logged-out players are refused.
 */
public final class DeathDupeCheck extends DupeCheck {

    /** Per player: what the grid and cursor held at their last death that dropped, until they respawn. */
    private final Map<UUID, Map<ItemStack, Integer>> dropped = new ConcurrentHashMap<>();

    public DeathDupeCheck(BotchedGuard plugin, Setting setting) { super(plugin, setting); }

    @Override
    protected void load() {}

    /**
     * HIGHEST runs after the lower priorities, so the drops list it extends is the one they left
     * behind.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        // With keepInventory nothing drops, so the grid simply goes back to the inventory.
        if (!enabled(p.getWorld()) || e.getKeepInventory()) return;
        Inventory top = p.getOpenInventory().getTopInventory();
        // The player's own 2x2 grid or a crafting table: slot 0 is the result, the rest the grid.
        String t = top.getType().name();
        // Other open screens give an empty grid, so only the cursor is counted. Example: a
        // crafting table has 10 slots, giving a 9-slot grid read from slots 1 to 9; the 2x2 grid
        // has 5 slots and gives 4.
        ItemStack[] grid = new ItemStack[t.equals("CRAFTING") || t.equals("WORKBENCH") ? top.getSize() - 1 : 0];
        for (int i = 0; i < grid.length; i++) grid[i] = top.getItem(i + 1);
        ItemStack cursor = p.getItemOnCursor();
        Map<ItemStack, Integer> held = ItemCounter.count(grid, new ItemStack[] {cursor});
        // Nothing held means no record and no change to the drops.
        if (held.isEmpty()) return;
        List<ItemStack> drops = e.getDrops();
        // Clones go into the drops, and the slots are cleared only after that.
        for (ItemStack i : grid) if (i != null && !M.isAir(i.getType())) drops.add(i.clone());
        if (cursor != null && !M.isAir(cursor.getType())) drops.add(cursor.clone());
        for (int i = 0; i < grid.length; i++) top.setItem(i + 1, null);
        p.setItemOnCursor(null);
        // Stored only after clearing; a later death before respawn overwrites the record.
        dropped.put(p.getUniqueId(), held);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        // Removed, so each record is checked at one respawn only.
        Map<ItemStack, Integer> held = dropped.remove(p.getUniqueId());
        if (held == null) return;
        // Everything dropped at death; what is back in the inventory now is a kept copy.
        Map<ItemStack, Integer> now = ItemCounter.count(p.getInventory().getContents(), new ItemStack[] {p.getItemOnCursor()});
        Map<ItemStack, Integer> kept = new HashMap<>();
        for (Map.Entry<ItemStack, Integer> x : held.entrySet()) {
            // Only the overlap counts. Example: 16 sticks held at death and 10 in the inventory
            // now give 10 kept; with none now, nothing is kept.
            int n = Math.min(x.getValue(), now.getOrDefault(x.getKey(), 0));
            if (n > 0) kept.put(x.getKey(), n);
        }
        if (kept.isEmpty()) return;
        List<ItemStack> removed = DisconnectDupeCheck.take(p.getInventory(), kept);
        if (!removed.isEmpty() && plugin.jail() != null) plugin.jail().vault().addDuped(p.getUniqueId(), removed);
        flagDupe(p, p.getLocation(), "kept crafting grid / cursor items that were also dropped at death: "
                + ItemCounter.describe(kept, 5), removed.isEmpty() ? "logged" : "kept copies removed");
    }

    private void late(HumanEntity who, Cancellable e, String what) {
        // Returns for a player who is alive and online, for a non-player, and for a disabled
        // world.
        if (!(who instanceof Player p) || (!p.isDead() && p.isOnline()) || !enabled(p.getWorld())) return;
        e.setCancelled(true);
        blockedMessage(p);
        // Every late click is cancelled and answered, but the flag is rate-limited by the
        // cooldown.
        if (cooldownOk("late|" + p.getUniqueId())) {
            flagAttempt(p, p.getLocation(), "inventory " + what + " after " + (p.isDead() ? "death" : "logout"), what + " cancelled");
        }
    }

    // Cancelled clicks count too: the packet-delay check, at the same priority, cancels a dead player's clicks first.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent e) { late(e.getWhoClicked(), e, "click"); }

    /**
     * Drags follow the same rule as clicks, including drags already cancelled by other listeners.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent e) { late(e.getWhoClicked(), e, "drag"); }
}
