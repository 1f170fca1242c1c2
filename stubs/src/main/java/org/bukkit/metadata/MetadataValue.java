// Stand-in of the server API for running and testing the plugin.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    Plugin getOwningPlugin();
}
