// Stand-in of the server API for running and testing the plugin: a chunk is a view of its world's
// blocks, block states and entities in a 16x16 column.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x, z;
    volatile boolean loaded;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Block getBlock(int bx, int y, int bz) { return world.getBlockAt((x << 4) + (bx & 15), y, (z << 4) + (bz & 15)); }

    @Override
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities())
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) out.add(e);
        return out.toArray(new Entity[0]);
    }

    @Override public BlockState[] getTileEntities() { return world.tiles(x, z).toArray(new BlockState[0]); }
    /**
     * useSnapshot is ignored here, whereas in Bukkit true asks for copies of the states.
     */
    @Override public BlockState[] getTileEntities(boolean useSnapshot) { return getTileEntities(); }
    /**
     * generate is ignored and loading always succeeds here, whereas in Bukkit load(false) fails
     * for a chunk that was never generated.
     */
    @Override public boolean load(boolean generate) { loaded = true; return true; }
    @Override public boolean load() { return load(true); }
    @Override public boolean unload() { loaded = false; return true; }
    @Override public boolean equals(Object o) { return o instanceof StandInChunk c && c.world == world && c.x == x && c.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, z); }
    @Override public String toString() { return "StandInChunk{" + world.getName() + "," + x + "," + z + "}"; }
}
