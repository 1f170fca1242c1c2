// Stand-in of the server API for running and testing the plugin: one block position of a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Chunk getChunk();
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
    Block getRelative(int dx, int dy, int dz);
    Block getRelative(BlockFace face);
    Block getRelative(BlockFace face, int distance);
    BlockState getState();
    BlockState getState(boolean useSnapshot);
    boolean isEmpty();
    boolean isLiquid();
    boolean isPassable();
    boolean breakNaturally();
}
