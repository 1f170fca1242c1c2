// Stand-in of the server API for running and testing the plugin.
package org.bukkit.metadata;

import java.util.List;

import org.bukkit.plugin.Plugin;

public interface Metadatable {
    void setMetadata(String key, MetadataValue value);
    List<MetadataValue> getMetadata(String key);
    boolean hasMetadata(String key);
    void removeMetadata(String key, Plugin owner);
}
