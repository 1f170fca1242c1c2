// Stand-in of the server API for running and testing the plugin.
package org.bukkit.block;

public interface EndGateway extends TileState {
}
