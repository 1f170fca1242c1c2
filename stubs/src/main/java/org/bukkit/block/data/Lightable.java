// Stand-in of the server API for running and testing the plugin.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    boolean isLit();
    void setLit(boolean lit);
}
