// Stand-in of the server API for running and testing the plugin.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** An object that writes itself as a map; ConfigurationSerialization rebuilds it from that map. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
