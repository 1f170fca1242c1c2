package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.X;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityPortalEnterEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The sand duper. Falling blocks that enter an end portal or end gateway (or any portal, if
 * all-portals is on) are stopped and removed, and optionally dropped as a single item beside the
 * portal instead.
 */
public final class GravityPortalDupeCheck extends DupeCheck {

    private boolean dropItem;

    private boolean allPortals;

    public GravityPortalDupeCheck(BotchedGuard plugin, Setting setting) {
        super(plugin, setting);
    }

    @Override
    protected void load() {
        dropItem = bool("drop-as-item", true);

        allPortals = bool("all-portals", false);
    }

    /**
     * Names are compared as strings, so both older (ENDER_PORTAL) and newer (END_PORTAL) material
     * names match. When the event gives no portal type, the block at the location decides.
     */
    private boolean covered(Object t, Location at) {
        if (allPortals) return true;
        if (t != null) {
            String n = t.toString();
            return n.equals("ENDER") || n.equals("END_GATEWAY");
        }
        if (at == null) return false;
        String b = at.getBlock().getType().name();
        return b.contains("END_PORTAL") || b.contains("ENDER_PORTAL") || b.equals("END_GATEWAY");
    }

    private static Material type(FallingBlock fb) {
        Object bd = X.call(fb, "getBlockData");
        Object m = bd == null ? null : X.call(bd, "getMaterial");
        // Falls back to fb.getMaterial() when the block data does not yield a Material.
        return m instanceof Material ? (Material) m : fb.getMaterial();
    }

    private static boolean portal(Block b) {
        String n = b.getType().name();
        // Any material name containing PORTAL counts, nether portals included.
        return n.contains("PORTAL") || n.equals("END_GATEWAY");
    }

    /**
     * A free spot by the portal block, two to three blocks out at the same level or one above,
     * that is air and neither inside nor on top of a portal block. Falls back to just above the
     * block as a last resort.
     */
    private static Location beside(Location l) {
        Block c = l.getBlock();
        for (int r = 2; r <= 3; r++) {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only the ring at exactly distance r is tried. That is 16 cells for r=2
                        // and 24 for r=3, per level, so 80 candidates in all.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        Block b = c.getRelative(dx, dy, dz);
                        // The block below is checked too, so the item does not rest on a portal
                        // surface and fall back in.
                        if (M.isAir(b.getType()) && !portal(b.getRelative(0, -1, 0)) && !portal(b)) {
                            return b.getLocation().add(0.5, 0.2, 0.5);
                        }
                    }
                }
            }
        }
        return l.clone().add(0, 1.5, 0);
    }

    /**
     * Stop the falling block and, if allowed, drop a single real item beside the portal with no
     * velocity, so it does not fall back into the portal.
     */
    private void stop(FallingBlock fb, Location at) {
        // Both handlers can see the same falling block. After the first call removes it, it is no
        // longer valid, so the second does nothing.
        if (!fb.isValid()) return;
        Location l = fb.getLocation();
        // A falling block that would not drop an item anyway never produces one here.
        if (dropItem && fb.getDropItem()) {
            ItemStack it = new ItemStack(type(fb));
            if (!Boolean.FALSE.equals(X.call(it.getType(), "isItem"))) {
                Item drop = l.getWorld().dropItem(beside(l), it);
                drop.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
            }
        }
        // The falling block is removed whether or not an item was dropped.
        fb.remove();
        // At most one alert per chunk per cooldown.
        if (cooldownOk("sand|" + l.getWorld().getName() + "|"
                + (l.getBlockX() >> 4) + "," + (l.getBlockZ() >> 4))) {
            flagMachine(at, type(fb).name().toLowerCase() + " falling block entered a portal "
                            + "(sand duper)",
                    dropItem ? "falling block stopped and dropped as an item" : "falling block removed");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEnter(EntityPortalEnterEvent e) {
        Entity entity = e.getEntity();
        if (!(entity instanceof FallingBlock)) return;
        FallingBlock fb = (FallingBlock) entity;
        if (!enabled(fb.getWorld())) return;
        // Cancelled first, so the portal never acts on the block even if stop() returns early.
        if (!covered(X.call(e, "getPortalType"), e.getLocation())) return;

        X.cancel(e);
        stop(fb, e.getLocation());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortal(EntityPortalEvent e) {
        Entity entity = e.getEntity();
        if (!(entity instanceof FallingBlock)) return;
        FallingBlock fb = (FallingBlock) entity;
        if (!enabled(fb.getWorld())) return;

        // This event has no single location, so the portal is judged at the entity's origin.
        if (!covered(X.call(e, "getPortalType"), e.getFrom())) return;
        e.setCancelled(true);
        stop(fb, e.getFrom());
    }
}
