// Stand-in of the server API for running and testing the plugin.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/** The map form of a ConfigurationSerializable inside a Bukkit object stream. */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    final HashMap<String, Object> map;

    Wrapper(ConfigurationSerializable obj) {
        map = new HashMap<>();
        map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(obj.getClass()));
        for (Map.Entry<String, Object> e : obj.serialize().entrySet()) map.put(e.getKey(), e.getValue());
    }
}
