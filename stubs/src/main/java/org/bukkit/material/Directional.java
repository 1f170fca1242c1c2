// Stand-in of the server API for running and testing the plugin.
package org.bukkit.material;

import org.bukkit.block.BlockFace;

public interface Directional {
    BlockFace getFacing();
}
