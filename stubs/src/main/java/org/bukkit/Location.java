// Stand-in of the server API for running and testing the plugin: a position with rotation in a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(this); }
    public Chunk getChunk() { return world.getChunkAt(this); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location add(Location l) { return add(l.x, l.y, l.z); }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }
    public Location subtract(Location l) { return add(-l.x, -l.y, -l.z); }

    /** Unit vector the yaw/pitch look along. */
    public Vector getDirection() {
        double ry = Math.toRadians(yaw), rp = Math.toRadians(pitch), xz = Math.cos(rp);
        return new Vector(-xz * Math.sin(ry), -Math.sin(rp), xz * Math.cos(ry));
    }

    public double distanceSquared(Location o) {
        if (o == null || o.world == null || world == null || !o.world.equals(world))
            throw new IllegalArgumentException("Cannot measure distance between worlds");
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof Location l && Objects.equals(l.world, world) && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }
    @Override public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }
    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
