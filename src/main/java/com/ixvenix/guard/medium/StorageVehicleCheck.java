/*
 * Placement and vehicle creation both go through full(), which counts other live storage carts and
 * boats in the chunk and within 1.5 blocks, then cancels the spawn and flags it when a limit is
 * reached. Destroy and portal events close the inventory screens of any players still viewing that
 * vehicle. Clicks inside a vehicle's inventory are refused when the vehicle is invalid, in another
 * world or beyond the configured distance. The limits are read in load(), and every handler uses
 * them.
 */
package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;

import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Caps storage minecarts and boats per block and per chunk, closes their
 * inventories when they are destroyed or go through a portal, and refuses
 * clicks inside one that is gone or too far away.
 */
public final class StorageVehicleCheck extends MediumCheck {

    /**
     * A new vehicle is refused once the count of other vehicles is at or above a limit, so a limit
     * of 4 allows at most 4 on one spot.
     */
    private int maxPerBlock, maxPerChunk;
    /**
     * Kept unsquared here and squared at comparison time, so 8.0 means a limit of 64 on the
     * squared distance.
     */
    private double maxDistance;

    public StorageVehicleCheck(BotchedGuard plugin, MediumSystem system) {
        super(plugin, Setting.get("boat-minecart-storage"), system);
    }

    @Override
    protected void load() {
        maxPerBlock = num("max-per-block", 4);
        maxPerChunk = num("max-per-chunk", 40);
        maxDistance = dbl("max-open-distance", 8.0);
    }

    /**
     * Both tests must pass, so a plain minecart or boat with no inventory is never capped or
     * watched.
     */
    static boolean storage(Entity e) {
        return (e instanceof Minecart || e instanceof Boat) && e instanceof InventoryHolder;
    }

    /**
     * Returns a reason text, or null when the vehicle is allowed. The vehicle itself is skipped so
     * it does not count against its own limit. Dead entities are skipped too. The block limit is
     * tested before the chunk limit, so its message wins when both are reached.
     */
    private String full(Location loc, Entity self) {
        int block = 0, chunk = 0;
        for (Entity e : loc.getChunk().getEntities()) {
            if (e == self || !storage(e) || e.isDead()) continue;
            chunk++;
            // 2.25 is 1.5 squared, so "on one block" means within 1.5 blocks of the new vehicle's
            // position. With maxPerBlock 4 and three neighbours, block is 3 and the vehicle is
            // allowed; a fifth then sees 4 and is refused.
            if (e.getLocation().distanceSquared(loc) <= 2.25) block++;
        }
        if (block >= maxPerBlock)
            return block + " storage carts/boats on one block (limit " + maxPerBlock + ")";
        if (chunk >= maxPerChunk)
            return chunk + " storage carts/boats in one chunk (limit " + maxPerChunk + ")";
        return null;
    }

    @Override
    public void registerExtras() {
        // EntityPlaceEvent is subscribed by class name.
        X.listen(plugin, this, "org.bukkit.event.entity.EntityPlaceEvent",
                EventPriority.HIGH, true, ev -> onPlace((EntityEvent) ev));
    }

    /**
     * The placement is cancelled even when no player can be found; the message and flag only
     * happen when there is a player.
     */
    private void onPlace(EntityEvent e) {
        if (!storage(e.getEntity()) || !enabled(e.getEntity().getWorld())) return;
        String why = full(e.getEntity().getLocation(), e.getEntity());
        if (why == null) return;
        X.cancel(e);
        Player p = (Player) X.call(e, "getPlayer");
        if (p != null) {
            tell(p, "medium.storage-vehicles");
            flagLimited(p, "place", e.getEntity().getLocation(), why, "placement blocked");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreate(VehicleCreateEvent e) {
        if (!storage(e.getVehicle()) || !enabled(e.getVehicle().getWorld())) return;
        String why = full(e.getVehicle().getLocation(), e.getVehicle());
        if (why == null) return;
        // Cancelling is preferred; when the event cannot be cancelled, the vehicle is removed
        // later. Either way, the case is reported without a player.
        if (e instanceof Cancellable) {
            ((Cancellable) e).setCancelled(true);
        } else {
            // The event cannot be cancelled, so remove the vehicle in a scheduled task.
            Vehicle v = e.getVehicle();
            plugin.getServer().getScheduler().runTask(plugin, v::remove);
        }
        flagMachine(e.getVehicle().getLocation(), "create", why, "vehicle blocked");
    }

    /**
     * MONITOR runs after other plugins, and ignoreCancelled skips destroys that did not happen, so
     * viewers are only closed out of a vehicle that is really gone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDestroy(VehicleDestroyEvent e) {
        if (storage(e.getVehicle()) && enabled(e.getVehicle().getWorld()))
            closeViewers(e.getVehicle());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(EntityPortalEvent e) {
        if (storage(e.getEntity()) && enabled(e.getEntity().getWorld()))
            closeViewers(e.getEntity());
    }

    /**
     * LOWEST lets this refusal happen before other listeners handle the click. A holder lookup
     * that throws ends the check without touching the click.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        Inventory top = e.getView().getTopInventory();
        InventoryHolder h;
        try { h = top.getHolder(); } catch (Throwable t) { return; }
        if (!(h instanceof Entity)) return;
        Entity v = (Entity) h;
        if (!storage(v) || !(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        if (!enabled(p.getWorld())) return;

        // Refuse the click if the vehicle is gone, in another world or too far away.
        boolean bad = !v.isValid() || v.getWorld() != p.getWorld()
                || v.getLocation().distanceSquared(p.getLocation()) > maxDistance * maxDistance;
        if (!bad) return;
        e.setCancelled(true);
        // The inventory is closed in a separate task through the player's scheduler, not inside
        // the click handler.
        Sched.of(p).run(plugin, t -> p.closeInventory(), null);
        // Worlds that differ are reported as 0 blocks. As an example, a squared distance of 108
        // prints as 10 blocks.
        flagLimited(p, "far", p.getLocation(), "clicked inside a storage "
                        + v.getType().name().toLowerCase() + " that is gone or "
                        + (int) Math.sqrt(v.getWorld() == p.getWorld()
                          ? v.getLocation().distanceSquared(p.getLocation()) : 0)
                        + " blocks away",
                "click refused");
    }

    private void closeViewers(Entity v) {
        Inventory inv;
        try { inv = ((InventoryHolder) v).getInventory(); } catch (Throwable t) { return; }
        // The viewer list is copied first, because closing inventories while looping over the live
        // list could change it.
        for (HumanEntity h : new ArrayList<>(inv.getViewers())) {
            if (!(h instanceof Player)) continue;
            Player p = (Player) h;
            Sched.of(p).run(plugin, t -> {
                // The check runs again when the task executes, so a player who has since opened a
                // different inventory is left alone.
                if (p.getOpenInventory().getTopInventory().equals(inv)) p.closeInventory();
            }, null);
        }
    }
}
