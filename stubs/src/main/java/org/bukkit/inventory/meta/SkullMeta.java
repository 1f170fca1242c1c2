// Stand-in of the server API for running and testing the plugin.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    @Deprecated
    boolean setOwner(String owner);

    boolean setOwningPlayer(OfflinePlayer owner);

    SkullMeta clone();
}
