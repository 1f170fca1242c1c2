// Stand-in of the server API for running and testing the plugin.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Piston extends Directional {
    boolean isExtended();
    void setExtended(boolean extended);
}
