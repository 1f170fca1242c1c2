/*
 * Holds an immutable axis-aligned box whose constructor puts each axis's smaller value in x1/y1/z1
 * and its larger value in x2/y2/z2, so every box is well ordered whatever the argument order.
 * Boxes come from a block's unit cube or from an entity, which uses the server's bounding box
 * through reflection when available and a fixed footprint otherwise. expand and shift return new
 * boxes, and overlaps compares two boxes with strict inequalities.
 */
package com.ixvenix.guard.compat;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Axis-aligned box (entity bounding box or block). */
public final class Box {
    public final double x1;
    public final double y1;
    public final double z1;
    public final double x2;
    public final double y2;
    public final double z2;

    public Box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Sorting each pair means Box(3,0,0,1,1,1) stores x1=1 and x2=3.
        this.x1 = Math.min(x1, x2); this.y1 = Math.min(y1, y2); this.z1 = Math.min(z1, z2);
        this.x2 = Math.max(x1, x2); this.y2 = Math.max(y1, y2); this.z2 = Math.max(z1, z2);
    }

    /** A full block's box. */
    public static Box of(Block b) {
        return new Box(b.getX(), b.getY(), b.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1);
    }

    /** An entity's bounding box: the server's real one where the API offers it, otherwise a fixed
     *  player/mob footprint around the entity's location. */
    public static Box of(Entity e) {
        Object bb = X.call(e, "getBoundingBox");
        if (bb != null) {
            Object minX = X.call(bb, "getMinX");
            Object minY = X.call(bb, "getMinY");
            Object minZ = X.call(bb, "getMinZ");
            Object maxX = X.call(bb, "getMaxX");
            Object maxY = X.call(bb, "getMaxY");
            Object maxZ = X.call(bb, "getMaxZ");
            // Only minX's type is checked; any non-Double result skips to the footprint below.
            if (minX instanceof Double) {
                return new Box((Double) minX, (Double) minY, (Double) minZ,
                        (Double) maxX, (Double) maxY, (Double) maxZ);
            }
        }
        // fallback without a bounding box: the hardcoded player/mob footprint
        double w = (e instanceof Player) ? 0.3 : 0.5;
        double h = (e instanceof Player) ? (((Player) e).isSneaking() ? 1.5 : 1.8) : 1.0;
        Location l = e.getLocation();
        // For a standing player at (10,64,10) this gives x and z from 9.7 to 10.3 and y from 64 to
        // 65.8.
        return new Box(l.getX() - w, l.getY(), l.getZ() - w, l.getX() + w, l.getY() + h, l.getZ() + w);
    }

    public Box expand(double d) { return expand(d, d, d); }
    public Box expand(double x, double y, double z) {
        // Negative amounts shrink the box; shrinking past the centre makes the constructor swap
        // the corners.
        return new Box(x1 - x, y1 - y, z1 - z, x2 + x, y2 + y, z2 + z);
    }
    public Box shift(double x, double y, double z) {
        return new Box(x1 + x, y1 + y, z1 + z, x2 + x, y2 + y, z2 + z);
    }
    public boolean overlaps(Box o) {
        // Strict comparisons mean boxes that only share a face, such as two neighbouring blocks,
        // do not overlap.
        return x1 < o.x2 && x2 > o.x1 && y1 < o.y2 && y2 > o.y1 && z1 < o.z2 && z2 > o.z1;
    }
    public double cx() { return (x1 + x2) / 2.0; }
    public double cy() { return (y1 + y2) / 2.0; }
    public double cz() { return (z1 + z2) / 2.0; }
}
