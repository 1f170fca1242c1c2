// Stand-in of the server API for running and testing the plugin: a block's type and properties.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();
}
