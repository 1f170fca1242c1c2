// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Meta of an item that places a block with a state, such as a shulker box with its contents. */
public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    /** A copy of the stored state (a fresh one for the item's block if none is stored). */
    BlockState getBlockState();

    void setBlockState(BlockState state);

    BlockStateMeta clone();
}
