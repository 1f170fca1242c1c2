// Stand-in of the server API for running and testing the plugin: a block is a position in its world.
package standin.world;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Material getType() { return world.type(x, y, z); }
    @Override public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored, so no neighbour updates run, unlike the server when it is true.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, StandInBlockData.of(type)); }
    @Override public BlockData getBlockData() { return world.data(x, y, z); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data); }
    @Override public Block getRelative(int dx, int dy, int dz) { return new StandInBlock(world, x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace f) { return getRelative(f, 1); }
    @Override public Block getRelative(BlockFace f, int n) { return getRelative(f.getModX() * n, f.getModY() * n, f.getModZ() * n); }

    /** The live state for block kinds that keep one; a copy of type and data for the others. */
    @Override
    public BlockState getState() {
        StandInBlockState t = world.tile(x, y, z);
        // A tile's live object is returned, so changes to it apply without update(). The server's
        // getState() gives a snapshot that needs update().
        return t != null ? t : new StandInBlockState(world, x, y, z, getBlockData());
    }

    @Override public BlockState getState(boolean useSnapshot) { return getState(); }
    @Override public boolean isEmpty() { return getType().isAir(); }

    @Override
    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
    }

    /**
     * Only Material.isSolid decides this here. The server checks the block's collision shape.
     */
    @Override public boolean isPassable() { return !getType().isSolid(); }

    /** Drops the block as its item (a shulker box keeps its contents) and a container's contents, then sets air. */
    @Override
    public boolean breakNaturally() {
        Material m = getType();
        if (m.isAir()) return false;
        StandInBlockState t = world.tile(x, y, z);
        Location at = getLocation().add(0.5, 0.5, 0.5);
        // This drops the block's own item. The server uses the block's loot table, so many blocks
        // drop something else there, or nothing.
        if (m.isItem()) {
            ItemStack drop = new ItemStack(m);
            if (t instanceof ShulkerBox s && !s.getInventory().isEmpty() && drop.getItemMeta() instanceof BlockStateMeta meta) {
                meta.setBlockState(s);
                drop.setItemMeta(meta);
            }
            world.dropItemNaturally(at, drop);
        }
        if (t instanceof InventoryHolder h && !(t instanceof ShulkerBox))
            for (ItemStack it : h.getInventory().getContents()) if (it != null) world.dropItemNaturally(at, it);
        setType(Material.AIR);
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
