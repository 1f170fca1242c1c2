// Stand-in of the server API for running and testing the plugin.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {
    BlockData getBlockData();
    /** @deprecated legacy; the block data's material */
    @Deprecated Material getMaterial();
    boolean getDropItem();
}
