// Stand-in of the server API for running and testing the plugin: the state of a block (tile data included).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.material.MaterialData;

public interface BlockState {
    Block getBlock();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    MaterialData getData();
    World getWorld();
    Chunk getChunk();
    Location getLocation();
    int getX();
    int getY();
    int getZ();
    boolean update();
    boolean update(boolean force);
    boolean update(boolean force, boolean applyPhysics);
}
