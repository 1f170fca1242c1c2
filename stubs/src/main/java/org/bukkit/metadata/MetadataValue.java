// Stand-in of the server API for running and testing the plugin.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
}
