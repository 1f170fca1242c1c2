// Stand-in of the server API for running and testing the plugin.
package org.bukkit.block;

import org.bukkit.Location;

public interface EndGateway extends TileState {
    Location getExitLocation();
    void setExitLocation(Location l);
    boolean isExactTeleport();
    void setExactTeleport(boolean exact);
}
