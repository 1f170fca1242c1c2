// Stand-in of the server API for running and testing the plugin: a 16x16 column of a world.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
    Entity[] getEntities();
    BlockState[] getTileEntities();
    BlockState[] getTileEntities(boolean useSnapshot);
    boolean load(boolean generate);
    boolean load();
    boolean unload();
}
