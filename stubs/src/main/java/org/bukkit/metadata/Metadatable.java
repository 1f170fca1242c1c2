// Stand-in of the server API for running and testing the plugin.
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String key);
    boolean hasMetadata(String key);
}
