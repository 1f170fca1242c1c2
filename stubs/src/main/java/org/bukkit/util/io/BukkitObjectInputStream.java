// Stand-in of the server API for running and testing the plugin.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.configuration.serialization.ConfigurationSerialization;

/** Reads what BukkitObjectOutputStream wrote, rebuilding wrapped maps through ConfigurationSerialization. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper w) {
            try {
                return ConfigurationSerialization.deserializeObject(w.map);
            } catch (IllegalArgumentException e) {
                throw new IOException("Failed to deserialize object", e);
            }
        }
        return super.resolveObject(obj);
    }
}
