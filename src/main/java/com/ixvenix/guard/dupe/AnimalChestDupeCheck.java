/*
 * Guards inventories that belong to non-player entities. A click or drag in such a screen is
 * cancelled and the screen closed when the entity is dead, in another world, beyond the configured
 * distance, or reports it no longer carries a chest; a throttled report follows. Separately,
 * death, destruction, removal, chunk unload, portal use or teleport of the entity closes the
 * screens of its viewers. The viewer's own teleport, world change, or dismount from that entity
 * also closes the screen.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;

import java.util.ArrayList;

import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AnimalChestDupeCheck extends DupeCheck {
    /**
     * Kept squared so invalid() can compare against distanceSquared without a square root.
     */
    private double maxDistanceSq;

    public AnimalChestDupeCheck(BotchedGuard plugin, Setting setting) {
        super(plugin, setting);
    }

    @Override
    protected void load() {
        // At least 4 blocks. For example, the default 8 gives 64, and a configured 2 is raised to
        // 4, giving 16.
        int d = Math.max(4, num("max-distance", 8));
        maxDistanceSq = (double) d * d;
    }

    /** The entity holding this inventory, or null if the holder is not an entity or is a player. */
    private static Entity owner(Inventory inv) {
        InventoryHolder h = inv.getHolder();
        // Players are excluded, so only inventories owned by other entities count as entity
        // inventories.
        return (h instanceof Entity && !(h instanceof HumanEntity)) ? (Entity) h : null;
    }


    private void closeViewers(Entity e, String why) {
        if (!enabled(e.getWorld())) return;
        if (!(e instanceof InventoryHolder)) return;
        Inventory inv;
        // If fetching the inventory throws, nothing is closed.
        try { inv = ((InventoryHolder) e).getInventory(); } catch (Throwable t) { return; }
        for (HumanEntity v : new ArrayList<>(inv.getViewers())) { // snapshot: close mutates viewers
            if (v instanceof Player) {
                Player p = (Player) v;
                // Each close is scheduled through Sched, and the task checks again that the
                // player's top inventory is still this one, so a player who has since opened
                // another screen is left alone.
                Sched.of(p).run(plugin, t -> { if (p.getOpenInventory().getTopInventory().equals(inv)) p.closeInventory(); }, null);
            }
        }
    }

    /** Why the entity inventory opened by {@code p} is no longer valid, or null if it is fine. */
    private String invalid(Player p, Entity e) {
        if (e.isDead() || !e.isValid()) return "it is dead or gone";
        // The world check must come first, because Bukkit's distanceSquared throws for locations
        // in different worlds.
        if (!e.getWorld().equals(p.getWorld())) return "it is in another world";
        if (e.getLocation().distanceSquared(p.getLocation()) > maxDistanceSq) return "it is too far away";
        // Only an explicit false counts; null or any other result lets the entity pass.
        if (Boolean.FALSE.equals(X.call(e, "isCarryingChest"))) return "it no longer has a chest";
        return null;
    }

    private void checkClick(InventoryEvent ev, Cancellable c, HumanEntity who) {
        if (!(who instanceof Player)) return;
        Player p = (Player) who;
        Entity e = owner(ev.getView().getTopInventory());
        if (e == null) return; // not an entity inventory
        if (!enabled(p.getWorld())) return;
        String why = invalid(p, e);
        if (why == null) return;
        c.setCancelled(true); // refuse the click and close the screen
        // The cancel takes effect at once, while the close is scheduled through Sched.
        Sched.of(p).run(plugin, t -> p.closeInventory(), null);
        blockedMessage(p);
        // The key is per player, so the click is refused and the message sent every time, but
        // flagAttempt runs only when the cooldown allows.
        if (!cooldownOk("click|" + p.getUniqueId())) return;
        flagAttempt(p, p.getLocation(), "clicked in the inventory of a " + e.getType().name().toLowerCase()
                + " but " + why, "click cancelled, screen closed");
    }

    /**
     * LOWEST runs before later-priority handlers, and ignoreCancelled skips clicks that are
     * already refused.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        checkClick(e, e, e.getWhoClicked());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent e) {
        checkClick(e, e, e.getWhoClicked());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent e) {
        closeViewers(e.getEntity(), "death");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent e) {
        closeViewers(e.getVehicle(), "destroyed");
    }

    // Paper's entity removal event, registered by name so the check still loads where it does not exist.
    @Override
    public void registerExtras() {
        X.listen(plugin, this, "com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent",
                EventPriority.MONITOR, false, ev -> closeViewers(((EntityEvent) ev).getEntity(), "removed"));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent e) {
        if (!enabled(e.getWorld())) return;
        // Only non-player inventory holders are passed on; closeViewers checks the world setting
        // again for each entity.
        for (Entity en : e.getChunk().getEntities())
            if (en instanceof InventoryHolder && !(en instanceof HumanEntity))
                closeViewers(en, "unloaded");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortalEnter(EntityPortalEnterEvent e) {
        closeViewers(e.getEntity(), "portal");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortal(EntityPortalEvent e) {
        closeViewers(e.getEntity(), "portal");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(EntityTeleportEvent e) {
        closeViewers(e.getEntity(), "teleport");
    }

    // --- Close an entity inventory when the viewing player moves away from it.
    private static boolean viewingEntity(Player p) {
        return owner(p.getOpenInventory().getTopInventory()) != null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        Player p = e.getPlayer();
        // Closes straight away, without scheduling, when the player teleports while an entity
        // inventory is open.
        if (viewingEntity(p) && enabled(p.getWorld())) p.closeInventory();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        if (viewingEntity(p)) p.closeInventory();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDismount(VehicleExitEvent e) {
        LivingEntity exited = e.getExited();
        if (!(exited instanceof Player)) return;
        Player p = (Player) exited;
        Entity top = owner(p.getOpenInventory().getTopInventory());
        // Acts only when the vehicle being left is the entity whose inventory is open.
        if (top != null && top.equals(e.getVehicle()) && enabled(p.getWorld())) {
            Sched.of(p).run(plugin, t -> {
                // Read again inside the task, since the open screen may change before the task
                // runs.
                Entity now = owner(p.getOpenInventory().getTopInventory());
                if (now != null && now.equals(e.getVehicle())) p.closeInventory();
            }, null);
        }
    }
}
