// Stand-in of the server API for running and testing the plugin: a sign with a front and a back side.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    /** Front side lines. */
    String[] getLines();
    String getLine(int i);
    void setLine(int i, String line);
    SignSide getSide(Side side);
}
