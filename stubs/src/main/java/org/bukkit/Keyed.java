// Stand-in of the server API for running and testing the plugin.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
