/*
 * Refuses hopper item transfers into or out of storage minecarts when a cart is dead, invalid or
 * destroyed in the last two seconds, or when either side's chunk is unloaded. It also removes a
 * cart that keeps crossing chunk borders while hoppers work it. onMove stamps carts into lastMove,
 * onBreak stamps destroyed carts into broken, and onCartMove counts crossings only for carts
 * stamped in the last five seconds. The maps are keyed by entity UUID and are only ever trimmed by
 * whole-map clears.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Hopper and storage minecart dupers.
 *
 *  Item moves involving a storage minecart that is broken, gone or just broken, or where either
 *    side's chunk is not loaded, are refused.
 *  A storage cart that keeps crossing chunk borders while hoppers move its items is removed
 *    once it reaches the configured crossings per minute.
 */
public final class HopperMinecartDupeCheck extends DupeCheck {

    private int crossingsPerMinute;

    /**
     * For each cart, index 0 is the start of the current one-minute window and index 1 is the
     * number of crossings counted in it.
     */
    private final Map<UUID, long[]> crossings = new ConcurrentHashMap<>();
    private final Map<UUID, Long> broken = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastMove = new ConcurrentHashMap<>();

    public HopperMinecartDupeCheck(BotchedGuard plugin, Setting setting) {
        super(plugin, setting);
    }

    @Override
    protected void load() {
        // The floor is 10, so a configured 5 becomes 10 and a cart always needs at least ten fast
        // crossings before removal.
        crossingsPerMinute = Math.max(10, num("max-border-crossings-per-minute", 40));
    }

    private static Minecart cart(Inventory inv) {
        if (inv == null) return null;
        InventoryHolder h;
        try { h = inv.getHolder(); } catch (Throwable t) { return null; }
        return h instanceof Minecart ? (Minecart) h : null;
    }

    private static Location where(Inventory inv) {
        if (inv == null) return null;
        InventoryHolder h;
        try { h = inv.getHolder(); } catch (Throwable t) { return null; }
        if (h instanceof Entity) return ((Entity) h).getLocation();
        if (h instanceof BlockState) return ((BlockState) h).getLocation();
        if (h instanceof DoubleChest) return ((DoubleChest) h).getLocation();
        return null;
    }

    private static boolean loaded(Location l) {
        // A location that cannot be resolved counts as loaded, so an unknown holder never causes a
        // refusal on its own.
        if (l == null || l.getWorld() == null) return true;
        World w = l.getWorld();
        return w.isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent e) {
        Minecart src = cart(e.getSource());
        Minecart dst = cart(e.getDestination());
        if (src == null && dst == null) return;
        // The source cart wins when both sides are carts; its world, UUID and location drive the
        // enabled check, the alert cooldown and the flag.
        Minecart c = src != null ? src : dst;
        if (!enabled(c.getWorld())) return;

        String why = null;
        long now = System.currentTimeMillis();
        for (Minecart m : new Minecart[]{src, dst}) {
            if (m == null) continue;
            // Remembered so onCartMove knows hoppers are working this cart.
            lastMove.put(m.getUniqueId(), now);
            if (m.isDead() || !m.isValid()) { why = "the minecart is broken or gone"; }
            else if (!loaded(m.getLocation())) why = "the minecart's chunk is unloading";
            // A cart broken within the last two seconds.
            Long b = broken.get(m.getUniqueId());
            // This runs after the dead or unloaded test, so a recent break overwrites that reason.
            // A cart later in the loop can also overwrite an earlier cart's reason.
            if (b != null && now - b < 2000) why = "the minecart was just broken";
        }
        // The other side's chunk may be the one that is unloading.
        Location a = where(e.getSource()), b = where(e.getDestination());
        if (why == null && (!loaded(a) || !loaded(b))) why = "the other side's chunk is unloading";

        if (why == null) return;
        e.setCancelled(true);
        // The move stays refused even when the cooldown suppresses the alert.
        if (cooldownOk("move|" + c.getUniqueId())) {
            flagMachine(c.getLocation(), "hopper moved items with a "
                            + c.getType().name().toLowerCase().replace('_', ' ') + " but " + why,
                    "item move refused");
        }
    }

    /**
     * With MONITOR and ignoreCancelled, only destructions that went through are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(VehicleDestroyEvent e) {
        if (e.getVehicle() instanceof Minecart && e.getVehicle() instanceof InventoryHolder) {
            broken.put(e.getVehicle().getUniqueId(), System.currentTimeMillis());
        }
        // Hard cap, since entries are never removed one by one.
        if (broken.size() > 2000) broken.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCartMove(VehicleMoveEvent e) {
        if (!(e.getVehicle() instanceof Minecart) || !(e.getVehicle() instanceof InventoryHolder)) return;
        Location f = e.getFrom(), t = e.getTo();
        // Moves within one chunk return early. Shifting by 4 turns a block coordinate into a chunk
        // coordinate, so x 15 to x 16 is a crossing.
        if (f.getBlockX() >> 4 == t.getBlockX() >> 4 && f.getBlockZ() >> 4 == t.getBlockZ() >> 4) return;
        UUID id = e.getVehicle().getUniqueId();
        long now = System.currentTimeMillis();
        Long lm = lastMove.get(id);
        // No hopper move for five seconds: normal travel is left alone.
        if (lm == null || now - lm > 5000) return;
        long[] c = crossings.computeIfAbsent(id, k -> new long[]{now, 0});
        // A window older than a minute restarts at this crossing with a count of zero, which the
        // increment below makes one.
        if (now - c[0] > 60_000) { c[0] = now; c[1] = 0; }
        // With the limit at 40, the 40th crossing in a window is the first to pass. A disabled
        // world still advances the count but never triggers removal.
        if (++c[1] < crossingsPerMinute || !enabled(t.getWorld())) return;
        // The window restarts whether or not the cooldown allows removal, so a cart whose removal
        // was suppressed must reach the limit again.
        c[0] = now; c[1] = 0;
        if (cooldownOk("cross|" + id)) {
            // Remove the cart; its items drop.
            Inventory inv = ((InventoryHolder) e.getVehicle()).getInventory();
            // Contents are dropped at the destination location and the inventory is cleared before
            // the cart is removed.
            for (ItemStack it : inv.getContents()) {
                if (it != null && !it.getType().isAir()) t.getWorld().dropItemNaturally(t, it);
            }
            inv.clear();
            e.getVehicle().remove();
            flagMachine(t, "storage minecart crossed a chunk border " + crossingsPerMinute
                    + "+ times in a minute while hoppers moved its items", "minecart removed (items dropped)");
        }
        // Hard caps on tracked carts.
        if (crossings.size() > 2000) crossings.clear();
        if (lastMove.size() > 5000) lastMove.clear();
    }
}
